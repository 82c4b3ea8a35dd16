/*
 * String keys paired with int values that select a scan type and a scan mode. The all-mode value
 * 768 equals the barcode value 256 plus the QR value 512.
 */
package com.syrevio.administrator.mykti.utils;

/**
 * 常量
 *
 */
public interface Constant {
    /**
     * 扫描类型
     */
    public static final String REQUEST_SCAN_TYPE = "type";
    /**
     * These are the values stored under REQUEST_SCAN_TYPE.
     */
    public static final int REQUEST_SCAN_TYPE_COMMON = 0;
    public static final int REQUEST_SCAN_TYPE_REGIST = 1;
    /**
     * 扫描模式，区分全部扫描，扫描条码，和扫描二维码
     */
    public static final String REQUEST_SCAN_MODE = "ScanMode";
    /**
     * 扫描条码类型
     */
    public static final int REQUEST_SCAN_MODE_BARCODE_MODE = 256;
    /**
     * 扫描二维码类型
     */
    public static final int REQUEST_SCAN_MODE_QRCODE_MODE = 512;
    /**
     * 扫描所有类型
     */
    public static final int REQUEST_SCAN_MODE_ALL_MODE = 768;

}
