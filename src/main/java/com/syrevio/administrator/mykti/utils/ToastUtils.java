/*
 * Shows the given message as a short Toast in the given context.
 */
package com.syrevio.administrator.mykti.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 封装弹出Toast的方法
 *
 */

public class ToastUtils {

    public static void ToastMessageUtils(Context context, String err) {
        Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
    }
}
