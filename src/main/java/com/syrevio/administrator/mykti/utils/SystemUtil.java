/*
 * Reads the phone's brand, model, default language and OS release string from Build and the
 * default Locale.
 */
package com.syrevio.administrator.mykti.utils;

import android.os.Build;

import java.util.Locale;

/**
 * 手机的系统参数
 */
public class SystemUtil {

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
