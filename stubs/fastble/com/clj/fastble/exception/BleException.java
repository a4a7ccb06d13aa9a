// Stand-in for the BLE library's BleException (stubs/): a failure reported to a callback, with its description.
package com.clj.fastble.exception;

public class BleException {
    private final String mDescription;

    public BleException(String description) {
        mDescription = description;
    }

    @Override
    public String toString() {
        return "BleException{" + mDescription + "}";
    }
}
