/*
 * A plain ListView with only the XML inflation constructor, so that layouts can declare it.
 */
package com.syrevio.administrator.mykti.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The ListView that holds SlideItem rows.
 */
public class SlideListView extends ListView {

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
