package com.syrevio.administrator.mykti.utils;

public class Utils {

    /**
     * Four bytes from offset, high byte first.
     */
    public static int byteArrayToInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16
                | (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset + 3] & 0xFF);
    }
}
