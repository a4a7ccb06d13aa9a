/*
 * Lists the devices held in MyBleManager.mBleDeviceList and connects to the one the user taps.
 * Each onResume calls refreshView: if a connection exists it shows the list, otherwise a rotating
 * search view, and it starts a scan when permissions allow. MyBroadcastReceiver listens for
 * MyBleManager's add, connect-start and connect-success broadcasts and switches between the search
 * view, the list and a progress overlay. A tap cancels scanning, drops any connection, then
 * connects after a delay. The rename dialog stores a remark name in the manager's
 * SharedPreferences under the device's name.
 */
package com.privavio.lt.thermometer.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.privavio.lt.thermometer.R;
import com.privavio.lt.thermometer.adapter.DeviceRecyclerAdapter;
import com.privavio.lt.thermometer.enumerate.BleStateEnum;
import com.privavio.lt.thermometer.manager.MyBleManager;

import java.util.List;

public class DeviceListActivity extends BaseActivity {

    private static final String TAG = "CC_DeviceListActivity";

    /**
     * Built while the activity is created on the main thread, so the delayed connect, dialog and
     * keyboard tasks all run on the UI thread.
     */
    private final Handler mHandler = new Handler();

    private DeviceRecyclerAdapter mDeviceRecyclerAdapter;//设备列表adapter

    private Animation rotateAnimation;

    //UI
    private ImageView ivSearchTop;
    private RelativeLayout rlSearch, rlProgress;
    private RecyclerView recyclerView;

    //Broadcast
    private MyBroadcastReceiver myBroadcastReceiver;

    //修改设备名称弹框
    private AlertDialog editNameDialog;
    private EditText etDeviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adjustStatusBar();
        setContentView(R.layout.activity_device_list);
        initView();
        initAdapter();
        initBroadcast();
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: isFirstOnResume: " + isFirstOnResume);
        refreshView();
    }


    private void initAdapter() {
        // Called before the adapter is built from the manager's mBleDeviceList. Later changes are
        // shown through refreshAdapter.
        MyBleManager.getInstance().getConnectBleDeviceList();
        mDeviceRecyclerAdapter = new DeviceRecyclerAdapter(this, MyBleManager.getInstance().mBleDeviceList);

        mDeviceRecyclerAdapter.mOnItemClickListener = position -> {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With bluetooth off, the tap only asks the user to enable it. No result is handled,
            // so the user must tap again.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                //没有开启蓝牙
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(intent);
            } else {
                // Taps past the end of the current list are ignored, as are taps on a device that
                // is already connected.
                if (position >= MyBleManager.getInstance().mBleDeviceList.size()) {
                    return;
                }
                if (BleManager.getInstance().isConnected(MyBleManager.getInstance().mBleDeviceList.get(position).getBleDevice())) {
                    return;
                }
                // The overlay swallows touches (see initView), which blocks further taps until a
                // connect-success broadcast hides it.
                rlProgress.setVisibility(View.VISIBLE);
                try {
                    // Any failure to cancel the scan is only printed, and the connect still goes
                    // ahead.
                    BleManager.getInstance().cancelScan();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                long delayMillis;
                // With at least one device connected, all are disconnected first and the wait is
                // 2000 ms; otherwise the wait is 1000 ms.
                if (BleManager.getInstance().getAllConnectedDevice().size() > 0) {
                    BleManager.getInstance().disconnectAllDevice();
                    delayMillis = 2000;
                } else {
                    delayMillis = 1000;
                }
                mHandler.postDelayed(() -> {
                    // The device is looked up by position when the delayed task runs, so it
                    // reflects the list as it is at that moment.
                    MyBleManager.getInstance().connect(MyBleManager.getInstance().mBleDeviceList.get(position).getBleDevice());
                }, delayMillis);
            }
        };

        // The edit button opens the rename dialog through a method reference that takes no
        // arguments.
        mDeviceRecyclerAdapter.mOnEditClickListener = this::showEditNameDialog;

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mDeviceRecyclerAdapter);
    }


    /**
     * The dialog is built once and reused, with the text field cleared on every showing. Both
     * buttons act on the first connected device and on list entry 0.
     */
    private void showEditNameDialog() {
        if (editNameDialog == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_edit_name, null);
            etDeviceName = view.findViewById(R.id.etDeviceName);
            TextView tvCancel = view.findViewById(R.id.tvCancel);
            // Cancel stores the device's own name as its remark, so the list shows the plain name.
            tvCancel.setOnClickListener(view1 -> {
                editNameDialog.dismiss();
                List<BleDevice> deviceList = BleManager.getInstance().getAllConnectedDevice();
                if (deviceList.size() > 0) {
                    String deviceName = deviceList.get(0).getName();
                    SharedPreferences.Editor editor = MyBleManager.getInstance().mSharedPreferences.edit();
                    // The key is the device name reported by the connection, so devices with the
                    // same name share one remark.
                    editor.putString(deviceName, deviceName);
                    editor.apply();
                    if (MyBleManager.getInstance().mBleDeviceList.size() > 0) {
                        MyBleManager.getInstance().mBleDeviceList.get(0).setRemarkName(deviceName);
                        refreshAdapter();
                    }
                }
            });

            TextView tvConfirm = view.findViewById(R.id.tvConfirm);
            tvConfirm.setOnClickListener(view1 -> {
                String deviceRemarkName = etDeviceName.getText().toString();
                // An empty name brings up a toast and leaves the dialog open; whitespace-only text
                // is accepted.
                if (deviceRemarkName.equals("")) {
                    Toast.makeText(this, R.string.please_enter_device_name, Toast.LENGTH_SHORT).show();
                } else {
                    editNameDialog.dismiss();
                    List<BleDevice> deviceList = BleManager.getInstance().getAllConnectedDevice();
                    if (deviceList.size() > 0) {
                        String deviceName = deviceList.get(0).getName();
                        SharedPreferences.Editor editor = MyBleManager.getInstance().mSharedPreferences.edit();
                        editor.putString(deviceName, deviceRemarkName);
                        editor.apply();
                        if (MyBleManager.getInstance().mBleDeviceList.size() > 0) {
                            MyBleManager.getInstance().mBleDeviceList.get(0).setRemarkName(deviceRemarkName);
                            refreshAdapter();
                        }
                    }
                }
            });
            dialog.setView(view);
            dialog.setCancelable(true);
            editNameDialog = dialog.create();
        }
        // Nothing is shown once the activity is finishing.
        if (!isFinishing()) {
            etDeviceName.setText("");
            editNameDialog.show();
            showSoftKeyboard();
        }
    }

    private void showSoftKeyboard() {
        // The 1000 ms delay lets the dialog appear before focus and the keyboard are requested.
        mHandler.postDelayed(() -> {
            etDeviceName.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(etDeviceName, InputMethodManager.SHOW_IMPLICIT);
        }, 1000);
    }


    private void refreshAdapter() {
        // Posted to the UI thread, so callers on any thread can use it.
        runOnUiThread(() -> mDeviceRecyclerAdapter.notifyDataSetChanged());
    }


    private void initView() {
        ivSearchTop = findViewById(R.id.ivSearchTop);
        rlSearch = findViewById(R.id.rlSearch);
        recyclerView = findViewById(R.id.recyclerView);

        findViewById(R.id.ivBack).setOnClickListener(view -> {
            finish();
        });
        rlProgress = findViewById(R.id.rlProgress);
        // Returning true consumes every touch, so the list beneath cannot be used while the
        // progress overlay is visible.
        rlProgress.setOnTouchListener((view, motionEvent) -> {
            return true;
        });
    }

    private void adjustStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
    }


    /**
     * The animation is loaded fresh on each call. A non-null rotateAnimation marks the search view
     * as showing, which the add-device case relies on.
     */
    private void startAnimation() {
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        ivSearchTop.startAnimation(rotateAnimation);
    }


    private void initBroadcast() {
        myBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_BLE_PREPARE);
        filter.addAction(MyBleManager.BROADCAST_ADD_DEVICE);
        filter.addAction(MyBleManager.BROADCAST_CONNECT_SUCCESS);
        filter.addAction(MyBleManager.BROADCAST_CONNECT_START);
        // From API 33 a runtime receiver needs an export flag; RECEIVER_EXPORTED lets broadcasts
        // from other apps reach it too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(myBroadcastReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(myBroadcastReceiver, filter);
        }
    }


    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case MyBleManager.BROADCAST_ADD_DEVICE:
                    // Only the first add after a search swaps the search view for the list;
                    // clearing rotateAnimation makes later adds only refresh.
                    if (rotateAnimation != null) {
                        rotateAnimation.cancel();
                        rotateAnimation = null;
                        rlSearch.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    refreshAdapter();
                    break;
                case MyBleManager.BROADCAST_CONNECT_START:
                    rlProgress.setVisibility(View.VISIBLE);
                    break;
                case MyBleManager.BROADCAST_CONNECT_SUCCESS:
                    rlSearch.setVisibility(View.GONE);
                    rlProgress.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    refreshAdapter();
                    // On a first connection the rename dialog opens after 500 ms and scanning
                    // restarts if permissions allow. Otherwise the screen closes.
                    boolean isFirst = intent.getBooleanExtra("isFirst", false);
                    if (isFirst) {
                        mHandler.postDelayed(() -> {
                            showEditNameDialog();
                            if (isGetAllPermission()) {
                                MyBleManager.getInstance().startScan();
                            }
                        }, 500);
                    } else {
                        finish();
                    }
                    break;
            }
        }
    }

    private void refreshView(){
        Log.d(TAG, "refreshView: ");
        // The view choice depends only on whether the manager reports CONNECT_SUCCESS. Every other
        // state shows the search animation.
        if (MyBleManager.getInstance().getBleStateEnum() == BleStateEnum.CONNECT_SUCCESS) {
            rlSearch.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            refreshAdapter();
        } else {
            rlSearch.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            startAnimation();
        }

        if (isGetAllPermission()) {
            // Scanning is not started while a connection is starting.
            if (MyBleManager.getInstance().getBleStateEnum() != BleStateEnum.START_CONNECT) {
                MyBleManager.getInstance().startScan();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate, so the receiver lives exactly as long as
        // the activity.
        unregisterReceiver(myBroadcastReceiver);
    }
}
