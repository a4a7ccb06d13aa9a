// Stand-in for the BLE library's BleManager (stubs/): scans, connects and runs GATT operations over
// Android's BLE API, with only the members this app calls. All state lives on the main thread.
package com.clj.fastble;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class BleManager {
    private static final String TAG = "BleManager";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private boolean mLog;
    private int mReConnectCount;
    private long mReConnectInterval;
    private long mOperateTimeout = 5000;
    private volatile int mSplitWriteNum = 20;
    private BleScanRuleConfig mScanRule = new BleScanRuleConfig.Builder().build();

    private BleScanState mScanState = BleScanState.STATE_IDLE;
    private ScanCallback mScanCallback;
    private BleScanCallback mBleScanCallback;
    private final Map<String, BleDevice> mFound = new LinkedHashMap<>();
    private final Runnable mScanTimeout = this::cancelScan;

    private final Map<String, Connection> mConnections = new HashMap<>();

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application app) {
        mContext = app.getApplicationContext();
    }

    public BleManager enableLog(boolean enable) {
        mLog = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long intervalMillis) {
        // Both values are stored as given, unlike the library, which caps the count at 10 and
        // raises a negative interval to 0.
        mReConnectCount = count;
        mReConnectInterval = intervalMillis;
        return this;
    }

    public BleManager setOperateTimeout(long timeoutMillis) {
        mOperateTimeout = timeoutMillis;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        mScanRule = config;
    }

    public void setSplitWriteNum(int num) {
        // Any value is stored here, and write raises it to at least 1 per chunk; the library keeps
        // its old value when given 0 or less.
        mSplitWriteNum = num;
    }

    public BleScanState getScanSate() {
        return mScanState;
    }

    // ---- scanning ----

    public void scan(BleScanCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (mScanState == BleScanState.STATE_SCANNING || scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        mFound.clear();
        mBleScanCallback = callback;
        mScanState = BleScanState.STATE_SCANNING;
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                mHandler.post(() -> {
                    if (mScanCallback == this && !mFound.containsKey(device.getAddress())) {
                        BleDevice bleDevice = new BleDevice(device);
                        mFound.put(device.getAddress(), bleDevice);
                        log("found " + device.getAddress());
                        callback.onScanning(bleDevice);
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                mHandler.post(() -> {
                    if (mScanCallback == this) {
                        cancelScan();
                    }
                });
            }
        };
        log("scan started");
        callback.onScanStarted(true);
        // Scans with no filters, since this stub's rule holds only autoConnect and the time-out;
        // the library's rule can also limit results by device name, address and service UUID.
        scanner.startScan(null, new ScanSettings.Builder().build(), mScanCallback);
        if (mScanRule.getScanTimeOut() > 0) {
            mHandler.postDelayed(mScanTimeout, mScanRule.getScanTimeOut());
        }
    }

    public void cancelScan() {
        if (mScanState != BleScanState.STATE_SCANNING) {
            return;
        }
        mHandler.removeCallbacks(mScanTimeout);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(mScanCallback);
        }
        BleScanCallback callback = mBleScanCallback;
        mScanCallback = null;
        mBleScanCallback = null;
        mScanState = BleScanState.STATE_IDLE;
        log("scan finished");
        callback.onScanFinished(new ArrayList<>(mFound.values()));
    }

    // ---- connections ----

    /** One device's connection: its gatt, callbacks and queue of GATT operations. */
    private class Connection {
        final BleDevice device;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        boolean connected;
        boolean activeDisconnect;
        int retries;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final ArrayDeque<Op> queue = new ArrayDeque<>();
        Op current;
        final Runnable connectTimeout = () -> connectFailed(this, "connect time-out");
        final Runnable opTimeout = () -> finish(this, new BleException("operation time-out"), 0);

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        // Runs each event on the main thread, unless this gatt is no longer the live one.
        void post(BluetoothGatt g, Runnable r) {
            mHandler.post(() -> {
                if (g == gatt && mConnections.get(device.getMac()) == this) {
                    r.run();
                }
            });
        }

        final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                post(g, () -> stateChanged(Connection.this, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                post(g, () -> servicesDiscovered(Connection.this, status));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                post(g, () -> finish(Connection.this, status, mtu));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                post(g, () -> finish(Connection.this, status, 0));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                post(g, () -> finish(Connection.this, status, 0));
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
                byte[] value = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
                UUID uuid = ch.getUuid();
                post(g, () -> {
                    BleNotifyCallback cb = notifyCallbacks.get(uuid);
                    if (cb != null) {
                        cb.onCharacteristicChanged(value);
                    }
                });
            }
        };
    }

    public void connect(String mac, BleGattCallback callback) {
        connect(new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)), callback);
    }

    /**
     * This stub does not check that Bluetooth is on; the library reports a disabled adapter
     * through onConnectFail without starting a connection.
     */
    public void connect(BleDevice device, BleGattCallback callback) {
        Connection old = mConnections.get(device.getMac());
        if (old != null) {
            forget(old);
        }
        Connection c = new Connection(device, callback);
        mConnections.put(device.getMac(), c);
        callback.onStartConnect();
        open(c);
    }

    private void open(Connection c) {
        log("connect " + c.device.getMac());
        // The connect time-out reuses the operation time-out here, unlike the library, which has a
        // separate connect time-out set by setConnectOverTime and 10 s by default.
        mHandler.postDelayed(c.connectTimeout, mOperateTimeout);
        c.gatt = c.device.getDevice().connectGatt(mContext, mScanRule.isAutoConnect(), c.gattCallback,
                BluetoothDevice.TRANSPORT_LE);
        if (c.gatt == null) {
            connectFailed(c, "connectGatt returned null");
        }
    }

    private void stateChanged(Connection c, int status, int newState) {
        log("state " + newState + " status " + status + " " + c.device.getMac());
        if (c.connected) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                forget(c);
                c.callback.onDisConnected(c.activeDisconnect, c.device, c.gatt, status);
            }
        } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (!c.gatt.discoverServices()) {
                connectFailed(c, "service discovery did not start");
            }
        } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            connectFailed(c, "connection failed, status " + status);
        }
    }

    private void servicesDiscovered(Connection c, int status) {
        if (c.connected) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectFailed(c, "service discovery failed, status " + status);
            return;
        }
        mHandler.removeCallbacks(c.connectTimeout);
        c.connected = true;
        log("connected " + c.device.getMac());
        c.callback.onConnectSuccess(c.device, c.gatt, status);
    }

    private void connectFailed(Connection c, String reason) {
        mHandler.removeCallbacks(c.connectTimeout);
        if (c.gatt != null) {
            c.gatt.close();
            c.gatt = null;
        }
        log(reason + " " + c.device.getMac());
        if (c.retries < mReConnectCount) {
            c.retries++;
            mHandler.postDelayed(() -> {
                if (mConnections.get(c.device.getMac()) == c) {
                    open(c);
                }
            }, mReConnectInterval);
        } else {
            mConnections.remove(c.device.getMac(), c);
            c.callback.onConnectFail(c.device, new BleException(reason));
        }
    }

    // Drops the connection silently; queued operations fail.
    private void forget(Connection c) {
        mConnections.remove(c.device.getMac(), c);
        mHandler.removeCallbacks(c.connectTimeout);
        mHandler.removeCallbacks(c.opTimeout);
        if (c.gatt != null) {
            c.gatt.close();
        }
        List<Op> pending = new ArrayList<>(c.queue);
        if (c.current != null) {
            pending.add(0, c.current);
        }
        c.current = null;
        c.queue.clear();
        for (Op op : pending) {
            op.fail(new BleException("disconnected"));
        }
    }

    public boolean isConnected(BleDevice device) {
        Connection c = device == null ? null : mConnections.get(device.getMac());
        return c != null && c.connected;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (Connection c : mConnections.values()) {
            if (c.connected) {
                list.add(c.device);
            }
        }
        return list;
    }

    public void disconnect(BleDevice device) {
        Connection c = device == null ? null : mConnections.get(device.getMac());
        if (c == null) {
            return;
        }
        if (c.connected) {
            c.activeDisconnect = true;
            c.gatt.disconnect();
        } else {
            forget(c);
        }
    }

    public void disconnectAllDevice() {
        for (Connection c : new ArrayList<>(mConnections.values())) {
            disconnect(c.device);
        }
    }

    public void destroy() {
        cancelScan();
        disconnectAllDevice();
    }

    // ---- GATT operations, one at a time per connection ----

    private abstract static class Op {
        /** Starts the operation; returns null, or why it could not start. */
        abstract String start(Connection c);

        abstract void succeeded(Connection c, int value);

        abstract void fail(BleException e);
    }

    private void enqueue(BleDevice device, Op op) {
        mHandler.post(() -> {
            Connection c = device == null ? null : mConnections.get(device.getMac());
            if (c == null || !c.connected) {
                op.fail(new BleException("device not connected"));
                return;
            }
            c.queue.add(op);
            next(c);
        });
    }

    private void next(Connection c) {
        while (c.current == null && !c.queue.isEmpty()) {
            Op op = c.queue.poll();
            c.current = op;
            String error = op.start(c);
            if (error == null) {
                mHandler.postDelayed(c.opTimeout, mOperateTimeout);
            } else {
                c.current = null;
                op.fail(new BleException(error));
            }
        }
    }

    private void finish(Connection c, int status, int value) {
        finish(c, status == BluetoothGatt.GATT_SUCCESS ? null : new BleException("gatt status " + status), value);
    }

    private void finish(Connection c, BleException error, int value) {
        Op op = c.current;
        if (op == null) {
            return;
        }
        c.current = null;
        mHandler.removeCallbacks(c.opTimeout);
        if (error == null) {
            op.succeeded(c, value);
        } else {
            op.fail(error);
        }
        next(c);
    }

    private static BluetoothGattCharacteristic find(BluetoothGatt gatt, String serviceUuid, String uuid) {
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    public void setMtu(BleDevice device, int mtu, BleMtuChangedCallback callback) {
        enqueue(device, new Op() {
            String start(Connection c) {
                // Any MTU is passed to the platform here, unlike the library, which fails a
                // request above 512 at once through onSetMTUFailure.
                return c.gatt.requestMtu(mtu) ? null : "requestMtu did not start";
            }

            void succeeded(Connection c, int value) {
                callback.onMtuChanged(value);
            }

            void fail(BleException e) {
                callback.onSetMTUFailure(e);
            }
        });
    }

    public void notify(BleDevice device, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        enqueue(device, new Op() {
            String start(Connection c) {
                BluetoothGattCharacteristic ch = find(c.gatt, serviceUuid, notifyUuid);
                BluetoothGattDescriptor descriptor = ch == null ? null : ch.getDescriptor(CLIENT_CONFIG);
                if (descriptor == null) {
                    return "characteristic or its client configuration not found: " + notifyUuid;
                }
                if (!c.gatt.setCharacteristicNotification(ch, true)) {
                    return "setCharacteristicNotification failed";
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return c.gatt.writeDescriptor(descriptor) ? null : "writeDescriptor did not start";
            }

            void succeeded(Connection c, int value) {
                c.notifyCallbacks.put(UUID.fromString(notifyUuid), callback);
                callback.onNotifySuccess();
            }

            void fail(BleException e) {
                callback.onNotifyFailure(e);
            }
        });
    }

    /**
     * A null data array throws here at data.length, unlike the library, which reports it through
     * onWriteFailure and writes nothing.
     */
    public void write(BleDevice device, String serviceUuid, String writeUuid, byte[] data, boolean split,
                      BleWriteCallback callback) {
        int size = split ? Math.max(1, mSplitWriteNum) : Math.max(1, data.length);
        int total = Math.max(1, (data.length + size - 1) / size);
        boolean[] failed = {false};
        for (int i = 0; i < total; i++) {
            int current = i + 1;
            byte[] chunk = Arrays.copyOfRange(data, i * size, Math.min(data.length, current * size));
            enqueue(device, new Op() {
                String start(Connection c) {
                    BluetoothGattCharacteristic ch = find(c.gatt, serviceUuid, writeUuid);
                    if (failed[0] || ch == null) {
                        return "characteristic not found: " + writeUuid;
                    }
                    ch.setValue(chunk);
                    return c.gatt.writeCharacteristic(ch) ? null : "writeCharacteristic did not start";
                }

                void succeeded(Connection c, int value) {
                    callback.onWriteSuccess(current, total, chunk);
                }

                void fail(BleException e) {
                    // After one chunk fails the rest are dropped, reporting the failure once.
                    if (!failed[0]) {
                        failed[0] = true;
                        callback.onWriteFailure(e);
                    }
                }
            });
        }
    }

    private void log(String msg) {
        if (mLog) {
            Log.d(TAG, msg);
        }
    }
}
