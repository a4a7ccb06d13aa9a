/*
 * Pairs a FastBle device with a remark name so both can be held and replaced together; the
 * constructor and setters store the given references without any checks.
 */
package com.privavio.lt.thermometer.entity;

import com.clj.fastble.data.BleDevice;

public class MyBleDevice {

    private BleDevice mBleDevice;
    private String remarkName;

    public MyBleDevice(BleDevice bleDevice, String remarkName) {
        this.mBleDevice = bleDevice;
        this.remarkName = remarkName;
    }

    public BleDevice getBleDevice() {
        return mBleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.mBleDevice = bleDevice;
    }

    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }
}
