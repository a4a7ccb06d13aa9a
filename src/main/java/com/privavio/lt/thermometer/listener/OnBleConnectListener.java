/*
 * Callback for being told that a Bluetooth connection succeeded.
 */
package com.privavio.lt.thermometer.listener;

public interface OnBleConnectListener {
    void onConnectSuccess();
}
