/*
 * Holds one Bluetooth device from a scan, with its name, address and signal strength; fromScanData
 * copies these from a scan callback into a new bean.
 */
package com.syrevio.administrator.mykti.bean;

import android.bluetooth.BluetoothDevice;

/**
 * 列表中的一个设备
 */
public class DeviceBean {

    private BluetoothDevice device;
    private String name;
    private String addr;
    /**
     * The signal strength as passed to fromScanData, in dBm as the LE scan callback reports it.
     */
    private int rssi;

    /**
     * Name and address come from the device; the scan record is not read.
     */
    public static DeviceBean fromScanData(BluetoothDevice device, int rssi, byte[] scanRecord) {
        DeviceBean bean = new DeviceBean();
        bean.setDevice(device);
        // BluetoothDevice.getName can return null, so name may be null.
        bean.setName(device.getName());
        bean.setAddr(device.getAddress());
        bean.setRssi(rssi);
        return bean;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
