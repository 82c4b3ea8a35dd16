package com.syrevio.administrator.mykti.utils;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

public class ClsUtils {

    /**
     * Calls the device's hidden removeBond and returns its result.
     */
    public static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method removeBondMethod = btClass.getMethod("removeBond");
        return (Boolean) removeBondMethod.invoke(btDevice);
    }
}
