// Stand-in for the BLE library's BleScanRuleConfig (stubs/): the autoConnect flag and the scan time-out.
package com.clj.fastble.scan;

public class BleScanRuleConfig {
    private final boolean mAutoConnect;
    private final long mScanTimeOut;

    private BleScanRuleConfig(boolean autoConnect, long scanTimeOut) {
        mAutoConnect = autoConnect;
        mScanTimeOut = scanTimeOut;
    }

    public boolean isAutoConnect() {
        return mAutoConnect;
    }

    /** In ms; 0 or less (the app sets -1) scans until cancelScan. */
    public long getScanTimeOut() {
        return mScanTimeOut;
    }

    public static class Builder {
        private boolean mAutoConnect = false;
        private long mScanTimeOut = 10000;

        public Builder setAutoConnect(boolean autoConnect) {
            mAutoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long scanTimeOut) {
            mScanTimeOut = scanTimeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return new BleScanRuleConfig(mAutoConnect, mScanTimeOut);
        }
    }
}
