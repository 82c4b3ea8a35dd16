/*
 * A list row that the user drags left to uncover a menu placed right of full-width content.
 * setContentView must run before the first touch, because onTouchEvent reads the menu width. On
 * release the scroll snaps to fully open or closed, and a tap on the content becomes the parent
 * ListView's item click.
 */
package com.syrevio.administrator.mykti.bean;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * 可以左滑出菜单的一行：内容占满一行，菜单在它右边
 */
public class SlideItem extends HorizontalScrollView {

    private View menu;

    public SlideItem(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        // Child views cannot take focus.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * A tap on the content is handed to the list as an item click.
     */
    public void setContentView(View content, View menu) {
        this.menu = menu;
        LinearLayout row = new LinearLayout(getContext());
        row.addView(content, new LinearLayout.LayoutParams(
                getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.MATCH_PARENT));
        row.addView(menu);
        addView(row);
        content.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires the row's direct parent to be a ListView, or the cast fails.
                ListView listView = (ListView) getParent();
                int position = listView.getPositionForView(SlideItem.this);
                listView.performItemClick(SlideItem.this, position, listView.getItemIdAtPosition(position));
            }
        });
    }

    /**
     * On release the row snaps open when more than half of the menu shows, else it closes.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Example: with a menu 200 px wide, a scrollX of 120 is past 100 and snaps to 200,
            // while a scrollX of 80 snaps to 0.
            smoothScrollTo(getScrollX() > menu.getWidth() / 2 ? menu.getWidth() : 0, 0);
            return true;
        }
        return handled;
    }
}
