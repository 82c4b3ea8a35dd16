/*
 * Static helpers for device lists, hex conversion, level-to-value mapping and SharedPreferences
 * ints. getBondDevice combines equalsTo and findDevice to merge bonded devices whose names start
 * with "KTI" into a caller's list without duplicating addresses. hexStringToBytes and
 * bytesToHexString convert between hex text and bytes, the first one through charToByte.
 */
package com.syrevio.administrator.mykti.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.syrevio.administrator.mykti.bean.DeviceBean;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 工具类
 *
 */

public class AppUtils {

    /**
     * 查找有没有这个设备，并返回
     */
    public static synchronized DeviceBean findDevice(String blueToothAddress,
            List<DeviceBean> dataList) {
        // Returns the first bean whose device address matches, or null if none does; every bean
        // must carry a non-null device. The method is synchronized on the AppUtils class.
        DeviceBean bluetoothstate = null;
        for (DeviceBean state : dataList) {
            BluetoothDevice device = state.getDevice();
            if (device.getAddress().equals(blueToothAddress)) {
                bluetoothstate = state;
                break;
            }
        }
        return bluetoothstate;
    }

    public static DeviceBean findDevcie(String name, List<DeviceBean> dataList) {
        if (name != null && !TextUtils.isEmpty(name)) {
            if (dataList != null) {
                for (DeviceBean state : dataList) {
                    BluetoothDevice device = state.getDevice();
                    String deviceName = device.getName();
                    // Both names are trimmed before comparing, so " KTI01 " matches "KTI01", and
                    // devices with no name are skipped. A null or empty name or a null list
                    // returns null.
                    if (deviceName != null && name.trim().equals(deviceName.trim())) {
                        return state;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取已经配对的设备
     */
    public static List<DeviceBean> getBondDevice(BluetoothAdapter mBluetoothAdapter, List<DeviceBean> mList) {
        //get bond devices
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            Iterator<BluetoothDevice> it = pairedDevices.iterator();
            while (it.hasNext()) {
                BluetoothDevice device = it.next();


                if (equalsTo(device.getName(), "KTI")) {
                    // Bonded devices are added with RSSI -100 and a null third argument, since
                    // they come from the bond set rather than a scan.
                    DeviceBean devicesDetailInfo = DeviceBean.fromScanData(device, -100, null);

                    DeviceBean pairedDevicesDetailInfo = findDevice(devicesDetailInfo.getDevice().getAddress(),
                            mList);

                    // 列表里还没有这个设备才添加
                    if (pairedDevicesDetailInfo == null) {
                        mList.add(devicesDetailInfo);
                    }
                }
            }
        }
        // mList is changed in place, and the same instance is returned.
        return mList;
    }


    /**
     * 是否等于，这个方法是为了判断设备的名字是不是KTI的
     */
    public static boolean equalsTo(String name, String result) {

        // Returns true when both are null. Otherwise result is compared with the first three
        // characters of name, so "KTI-01" against "KTI" gives true, and a name shorter than three
        // characters gives false.
        if (name == null) {
            return result == null;
        } else if (result == null) {
            return false;
        } else if (name.length() < 3) {
            return false;
        }
        return result.equals(name.substring(0, 3));
    }

    /**
     * 把十六进制的字符串，转成byte数组
     */
    public static byte[] hexStringToBytes(String cmd) {
        byte[] d = null;
        if (cmd != null && !cmd.equals("")) {

            // Uppercased first because charToByte only looks up 0-9 and A-F.
            cmd = cmd.toUpperCase();
            // Two characters make one byte, and an odd trailing character is dropped. For example,
            // "0a1F" becomes {0x0A, 0x1F}, and "ABC" becomes {(byte) 0xAB}.
            int length = cmd.length() / 2;
            char[] hexChars = cmd.toCharArray();
            d = new byte[length];
            for (int i = 0; i < length; i++) {
                int pos = i * 2;
                d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
            }
        }
        // Null or empty input returns null, not an empty array.
        return d;
    }

    private static byte charToByte(char c) {
        // A character's index in the digit string is its nibble value; for example, 'C' gives 12.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * byte转16进制
     */
    public static String bytesToHexString(final byte[] array) {
        StringBuilder builder = new StringBuilder("");// 字符缓冲区
        if (array != null && array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                // Masking to 0-255 makes negative bytes print as two digits, so (byte) 0xFF gives
                // "ff" rather than "ffffffff".
                int value = (array[i] & 0xFF);
                String hex = Integer.toHexString(value);
                // Single digits are padded so each byte takes two lowercase characters; for
                // example, {0x0A, 0x1F} gives "0a1f".
                if (hex.length() < 2) {
                    builder.append(0);
                }
                builder.append(hex);
            }
            return builder.toString();
        } else {
            // Null or empty input returns null, not an empty string.
            return null;
        }
    }


    /**
     * 把档位换算成对应的数值，未知档位返回0
     */
    public static int returnDB(int size) {
        int db = 0;
        // Levels 0 to 6 step by 15, so level 3 gives 45, but level 7 gives 100 rather than 105.
        // Any other level leaves db at 0.
        switch (size) {
            case 0:
                db = 0;
                break;
            case 1:
                db = 15;
                break;
            case 2:
                db = 30;
                break;
            case 3:
                db = 45;
                break;
            case 4:
                db = 60;
                break;
            case 5:
                db = 75;
                break;
            case 6:
                db = 90;
                break;
            case 7:
                db = 100;
                break;
        }
        return db;
    }


    /**
     * 更新sharedpreferences的数值
     */
    public static void saveShareInt(SharedPreferences shared, String key, int where) {
        // commit writes synchronously, and its success result is ignored.
        shared.edit().putInt(key, where).commit();
    }

    /**
     * 获取share的数值
     */
    public static int getShareInt(SharedPreferences shared, String key) {
        // A missing key reads as 0.
        return shared.getInt(key, 0);
    }


}
