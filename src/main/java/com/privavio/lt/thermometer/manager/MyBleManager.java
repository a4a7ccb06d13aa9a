/*
 * Singleton that scans for, connects to and exchanges data with Bluetooth LE thermometers through
 * the FastBle BleManager, reporting each step to the UI by broadcasts. init must run before
 * initBleManager and everything else, because it stores the activity, handler and preferences that
 * the rest of the class uses. A scan lists devices whose name contains "LT_" and auto-connects to
 * the one whose advertised name was saved at the last successful connection. After a connection
 * succeeds, the MTU, notify and command writes follow in turn, and incoming notifications go to
 * Resource. mBleStateEnum gates scanning and auto-connect; a failed connection is retried, and a
 * disconnect not started by the app triggers a rescan.
 */
package com.privavio.lt.thermometer.manager;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.privavio.lt.thermometer.analysis.Resource;
import com.privavio.lt.thermometer.entity.MyBleDevice;
import com.privavio.lt.thermometer.enumerate.BleStateEnum;
import com.privavio.lt.thermometer.utils.ProtocolManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyBleManager {
    private static volatile MyBleManager instance;
    private Activity mActivity;
    private Handler mHandler;

    /**
     * Besides the keys below, this file is read with a device's advertised name as the key, giving
     * the display name stored for that device.
     */
    public SharedPreferences mSharedPreferences;

    // 扫描到设备的广播
    public static final String BROADCAST_ADD_DEVICE = "broadcast_add_device";
    // 开始连接的广播
    public static final String BROADCAST_CONNECT_START = "broadcast_connect_start";
    // 连接失败广播
    public static final String BROADCAST_CONNECT_FAIL = "broadcast_connect_fail";
    // 连接成功的广播
    public static final String BROADCAST_CONNECT_SUCCESS = "broadcast_connect_success";

    /**
     * Shared connection state: START_CONNECT blocks new scans and further auto-connects, and only
     * DISCONNECT allows auto-connect during a scan.
     */
    private BleStateEnum mBleStateEnum = BleStateEnum.DISCONNECT;

    // 断开连接
    public static final String BROADCAST_DISCONNECT = "broadcast_disconnect";

    public boolean isGetAllPermission = false;

    public String lastConnectDeviceName;

    /**
     * At most one entry after a connection, or every matching device while scanning; scan results
     * change it under mDeviceListLock.
     */
    public final List<MyBleDevice> mBleDeviceList = new ArrayList<>();

    private final Object mDeviceListLock = new Object();

    private static final String TAG = "CC_MyBleManager";

    public static final String ServiceUUID = "0000FFE5-0000-1000-8000-00805f9b34fb";
    public static final String NotifyUUID = "0000FFE8-0000-1000-8000-00805f9b34fb";
    public static final String WriteUUID = "0000FFE9-0000-1000-8000-00805f9b34fb";

    public static final String SP_FILE_NAME = "spFileName";
    public static final String LAST_CONNECT_DEVICE_NAME = "lastConnectDeviceName";
    public static final String IS_GET_ALL_PERMISSION = "isGetAllPermission";

    /**
     * Address of the last device passed to connect; it stays empty until then, and reConnect
     * refuses to run while it is empty.
     */
    private String mac = "";

    private MyBleManager() {

    }

    public static MyBleManager getInstance() {
        if (instance == null) {
            synchronized (MyBleManager.class) {
                if (instance == null) {
                    instance = new MyBleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Loads the saved last device name and the permission flag, with "" and false as the defaults
     * for a first run.
     */
    public void init(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        mSharedPreferences = mActivity.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
        lastConnectDeviceName = mSharedPreferences.getString(LAST_CONNECT_DEVICE_NAME, "");
        isGetAllPermission = mSharedPreferences.getBoolean(IS_GET_ALL_PERMISSION, false);
    }

    public void initBleManager() {
        BleManager.getInstance().init(mActivity.getApplication());
        // Library reconnects are set to zero because onConnectFail schedules its own retries;
        // operations time out after 5000 ms.
        BleManager.getInstance().enableLog(true).setReConnectCount(0, 5000).setOperateTimeout(5000);
        setScanRule();
    }

    /**
     * 设置扫描规则
     */
    private void setScanRule() {
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setAutoConnect(false)      // 连接时的autoConnect的参数
                .setScanTimeOut(-1)              // 扫描超时时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    /**
     * Returns early if a scan is already running or a connection has started, so repeated calls do
     * not stack scans or disturb a pending connect.
     */
    public void startScan() {
        BleScanState scanState = BleManager.getInstance().getScanSate();
        if (scanState == BleScanState.STATE_SCANNING) {
            Log.d(TAG, "startScan: 正在扫描，返回");
            return;
        }

        if (mBleStateEnum == BleStateEnum.START_CONNECT) {
            Log.d(TAG, "startScan: 已开始链接设备，返回");
            return;
        }

        Log.d(TAG, "调用startScan: 扫描状态： " + BleManager.getInstance().getScanSate());
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // 扫描结束
                Log.d(TAG, "onScanFinished: 扫描结束");
            }

            @Override
            public void onScanStarted(boolean success) {
                // 扫描开始
                Log.d(TAG, "onScanStarted: 扫描开始");
            }

            @Override
            public void onScanning(BleDevice result) {
                // 扫描中
                String name = result.getName();


                Log.d(TAG, "onScanning --- name: " + name);
                if (name != null && name.contains("LT_")) {
                    synchronized (mDeviceListLock) {
                        // Uses the stored display name if there is one, otherwise the advertised
                        // name.
                        String realName = mSharedPreferences.getString(result.getName(), "");
                        if (realName.equals("")) {
                            realName = result.getName();
                        }
                        // A device that an earlier scan already listed is not added again.
                        boolean isListed = false;
                        for (MyBleDevice myBleDevice : mBleDeviceList) {
                            if (myBleDevice.getBleDevice().getMac().equals(result.getMac())) {
                                isListed = true;
                                break;
                            }
                        }
                        if (!isListed) {
                            mBleDeviceList.add(new MyBleDevice(result, realName));
                        }

                        // Sent for every matching result, even one already listed, so listeners
                        // refresh on each hit.
                        Intent intent = new Intent(BROADCAST_ADD_DEVICE);
                        mActivity.sendBroadcast(intent);

                        if (mBleStateEnum == BleStateEnum.DISCONNECT) {
                            // This auto-connect happens only while disconnected. The saved value
                            // is the advertised name, so it is compared with result.getName().
                            if (result.getName().equals(lastConnectDeviceName)) {
                                Log.d(TAG, "onScanning: 停止搜索！");
                                try {
                                    BleManager.getInstance().cancelScan();
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (mBleStateEnum == BleStateEnum.START_CONNECT) {
                                    return ;
                                }
                                // The state is set before the 2000 ms delay, so further scan hits
                                // and startScan calls are ignored until the connect callbacks
                                // update it.
                                mBleStateEnum = BleStateEnum.START_CONNECT;
                                mHandler.postDelayed(() -> connect(result), 2000);
                            }
                        }
                    }
                }
            }
        });
    }

    public void connect(BleDevice bleDevice) {
        // Kept so that reConnect can later reconnect by address alone.
        mac = bleDevice.getMac();
        BleManager.getInstance().connect(bleDevice, mBleGattCallback);
    }

    public void reConnect() {
        if (mac.isEmpty()) {
            Log.e(TAG, "reConnect: mac为空");
            return;
        }
        BleManager.getInstance().connect(mac, mBleGattCallback);
    }

    private void saveLastConnectDeviceName(String name) {
        Log.e(TAG, "saveLastConnectDeviceName: name: " + name);
        Log.d(TAG, "saveLastConnectDeviceName: ");
        lastConnectDeviceName = name;
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putString(LAST_CONNECT_DEVICE_NAME, name);
        edit.apply();
    }

    private final BleGattCallback mBleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            // Also reached through reConnect and retries, so the state and broadcast stay in step
            // even when no scan started the connection.
            mBleStateEnum = BleStateEnum.START_CONNECT;
            Log.d(TAG, "onStartConnect: 开始连接: " + mac);
            Intent intent = new Intent(BROADCAST_CONNECT_START);
            mActivity.sendBroadcast(intent);
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            mBleStateEnum = BleStateEnum.DISCONNECT;
            Log.e(TAG, "onConnectFail: 连接失败" + exception.toString());
            // On each failure, every connection is dropped and the same device is tried again
            // after 3000 ms, for as long as failures continue.
            BleManager.getInstance().disconnectAllDevice();
            mHandler.postDelayed(() -> connect(bleDevice), 3000);
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            mBleStateEnum = BleStateEnum.CONNECT_SUCCESS;
            Log.d(TAG, "onConnectSuccess: 连接成功");

            // Clears data held from any earlier session before this device starts sending.
            Resource.getInstance().cleanData();

            String realName = mSharedPreferences.getString(bleDevice.getName(), "");
            Intent intent = new Intent(BROADCAST_CONNECT_SUCCESS);
            if (realName.equals("")) {
                // The "isFirst" extra is set only when no display name is stored under the
                // advertised name, letting the receiver treat this as a new device.
                intent.putExtra("isFirst", true);
                realName = bleDevice.getName();
            }
            // The list is reduced to the connected device alone, dropping the other scan results.
            mBleDeviceList.clear();
            mBleDeviceList.add(new MyBleDevice(bleDevice, realName));
            mActivity.sendBroadcast(intent);
            // The advertised name is saved, so a later scan auto-connects to this device while
            // disconnected.
            saveLastConnectDeviceName(bleDevice.getName());
            // Setup runs as a chain: MTU after 100 ms, notify once the MTU request ends (a refused
            // MTU keeps the default), then commands only after notify succeeds. A notify failure
            // stops the chain.
            mHandler.postDelayed(() -> setMtu(bleDevice), 100);
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            Log.e(TAG, "onDisConnected: 断开连接");
            mBleStateEnum = BleStateEnum.DISCONNECT;
            BleManager.getInstance().disconnectAllDevice();
            mActivity.sendBroadcast(new Intent(BROADCAST_DISCONNECT));

            // A disconnect started by the app, such as one from disconnectDevice, does not rescan;
            // a lost link rescans after 500 ms, and because the state is now DISCONNECT, the saved
            // name can auto-connect again.
            if (!isActiveDisConnected) {
                mHandler.postDelayed(()-> startScan(), 500);
            }
        }
    };

    /**
     * 设置mtu
     */
    private void setMtu(BleDevice bleDevice) {
        // Requests an MTU of 500; either outcome continues to setNotify after 100 ms.
        BleManager.getInstance().setMtu(bleDevice, 500, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                Log.i(TAG, "onsetMTUFailure" + exception.toString());
                mHandler.postDelayed(() -> setNotify(bleDevice), 100);
            }

            @Override
            public void onMtuChanged(int mtu) {
                Log.i(TAG, "MTU设置成功, onMtuChanged: " + mtu);
                // Sets the library's write split size to the MTU that was granted.
                BleManager.getInstance().setSplitWriteNum(mtu);

                mHandler.postDelayed(() -> setNotify(bleDevice), 100);
            }
        });
    }

    private void setNotify(BleDevice bleDevice) {
        BleManager.getInstance().notify(bleDevice, ServiceUUID, NotifyUUID, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                Log.d(TAG, "onNotifySuccess: ");
                // The writes run on a new thread so that the sleeps do not block the handler's
                // thread; the sleeps space out the writes, which setWrite only queues.
                mHandler.postDelayed(() -> new Thread(() -> {
                    try {
                        // One date is stored and then used for both the time calibration and the
                        // hourly data request, so the two commands agree.
                        Resource.getInstance().setCurrentDate(new Date());

                        setWrite(bleDevice, ProtocolManager.getInstance().timeCalibration(Resource.getInstance().getCurrentDate()));

                        Thread.sleep(100);

                        setWrite(bleDevice, ProtocolManager.getInstance().getTemperatureUnit());

                        Thread.sleep(200);

                        setWrite(bleDevice, ProtocolManager.getInstance().getHourData(Resource.getInstance().getCurrentDate()));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }).start(), 100);
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                Log.e(TAG, "onNotifyFailure: " + exception.toString());
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                Log.d(TAG, "onCharacteristicChanged: " + data.length + " --- " + HexUtil.formatHexString(data, true));

                // Each notification packet is passed unchanged to Resource, which is responsible
                // for assembling and parsing it.
                Resource.getInstance().addData(data);
            }
        });
    }

    public void setWrite(BleDevice bleDevice, byte[] data) {
        // The false argument asks the library not to split the data; the results are only logged,
        // so a failed write is not retried.
        BleManager.getInstance().write(bleDevice, ServiceUUID, WriteUUID, data, false, new BleWriteCallback() {

            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                Log.d(TAG, "onWriteSuccess: " + justWrite.length + " --- " + HexUtil.formatHexString(justWrite, true));
            }

            @Override
            public void onWriteFailure(BleException exception) {
                Log.d(TAG, "onWriteFailure: ");
            }
        });
    }

    public BleStateEnum getBleStateEnum() {
        return mBleStateEnum;
    }

    /**
     * Rebuilds the list from the library's connected devices, keeping only the first one with its
     * display name, or leaving the list empty if none is connected.
     */
    public void getConnectBleDeviceList() {
        mBleDeviceList.clear();
        List<BleDevice> allConnectedDevice = BleManager.getInstance().getAllConnectedDevice();
        if (allConnectedDevice != null && !allConnectedDevice.isEmpty()) {
            BleDevice bleDevice = allConnectedDevice.get(0);

            String realName = mSharedPreferences.getString(bleDevice.getName(), "");
            if (realName.equals("")) {
                realName = bleDevice.getName();
            }
            mBleDeviceList.add(new MyBleDevice(bleDevice, realName));
        }
    }

    /**
     * Disconnects only the first listed device and empties the list; if the list is empty, it does
     * nothing.
     */
    public void disconnectDevice() {
        if (mBleDeviceList.size() > 0) {
            BleManager.getInstance().disconnect(mBleDeviceList.get(0).getBleDevice());
            mBleDeviceList.clear();
        }
    }

    /**
     * Only the preference is written; the isGetAllPermission field picks it up the next time init
     * runs.
     */
    public void saveGetAllPermission() {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean(IS_GET_ALL_PERMISSION, true);
        edit.apply();
    }

    public void setBleStateEnum(BleStateEnum bleStateEnum) {
        mBleStateEnum = bleStateEnum;
    }

    public String getMac() {
        return mac;
    }
}
