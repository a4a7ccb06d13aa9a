/*
 * Walks the user through getting bluetooth ready, one step at a time. checkLocationServiceIsOpen
 * checks the location service, then checkBlePermission checks the bluetooth permissions, then
 * checkLocationPermission checks location, and openBLE switches bluetooth on. A step that must
 * wait for the user starts a system request. The chain resumes in onRequestPermissionsResult or
 * onActivityResult, matched by the request codes below. Once bluetooth is ready,
 * sendPermissionBroadcast sends BROADCAST_BLE_PREPARE and records the result in MyBleManager.
 * Subclasses start the chain and listen for that broadcast.
 */
package com.privavio.lt.thermometer.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.privavio.lt.thermometer.R;
import com.privavio.lt.thermometer.manager.MyBleManager;
import com.privavio.lt.thermometer.utils.CommonUtil;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "CC_BaseActivity";

    /**
     * Action of the broadcast sent when the chain finishes; DeviceListActivity includes it in its
     * receiver's filter.
     */
    public static final String BROADCAST_BLE_PREPARE = "BROADCAST_BLE_PREPARE";//准备好蓝牙的相关操作

    /**
     * Codes 1 and 2 come back through onRequestPermissionsResult, and codes 3 and 4 through
     * onActivityResult, so the four values must stay distinct.
     */
    public static final int REQUEST_CODE_PERMISSION_BLE = 1;
    public static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    public static final int REQUEST_CODE_LOCATION_SERVICE = 3;
    public static final int REQUEST_CODE_BLE = 4;

    public static final String[] LocationPermissionArr = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    public boolean isFirstOnResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
    }


    /**
     * Entry point of the chain. A disabled location service stops here until the user returns from
     * the settings screen.
     */
    public void checkLocationServiceIsOpen() {
        Log.d(TAG, "checkLocationServiceIsOpen: ");
        if (CommonUtil.isLocServiceEnable(this)) {
            checkBlePermission();
        } else {
            // Choosing Cancel in this dialog ends the chain with no broadcast.
            showOpenLocationDialog();
        }
    }

    private void showOpenLocationDialog(){
        new AlertDialog.Builder(BaseActivity.this).setTitle(R.string.tip).setMessage(R.string.please_open_location_service)
                .setPositiveButton(R.string.setting, (dialog, which) -> {
                    dialog.dismiss();
                    // The user's return arrives in onActivityResult with code 3, where the service
                    // is checked again.
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_LOCATION_SERVICE);
                }).setNegativeButton(R.string.cancel, null).show();
    }


    /**
     * 检查蓝牙的权限
     * 如果Android版本低于安卓6.0，直接跳过权限检查 直接开启蓝牙
     */
    private void checkBlePermission() {
        Log.d(TAG, "checkPermission: ");
        // Below API 23 there are no runtime permissions, so it goes straight to openBLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31 and up, one denied permission among these three is enough to request
                // all three, under code 1.
                String[] permissions = new String[]{Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
                boolean isGetAll = true;
                for (String permission : permissions) {
                    if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                        isGetAll = false;
                        break;
                    }
                }
                if (isGetAll) {
                    checkLocationPermission();
                } else {
                    requestPermissions(permissions, REQUEST_CODE_PERMISSION_BLE);
                }
            } else {
                // On API 23 to 30, bluetooth needs no runtime grant, so the chain goes straight to
                // location.
                checkLocationPermission();
            }
        } else {
            openBLE();
        }
    }


    private void checkLocationPermission() {
        // Called only from checkBlePermission on API 23 and up; on older versions this method
        // would do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isGetAll = true;
            for (String permission : LocationPermissionArr) {
                if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                    isGetAll = false;
                    break;
                }
            }
            if (isGetAll) {
                openBLE();
            } else {
                // Granted or not, the answer arrives under code 2, and only a full grant continues
                // to openBLE.
                requestPermissions(LocationPermissionArr, REQUEST_CODE_PERMISSION_LOCATION);
            }
        }
    }




    /**
     * 判断权限是否授予
     * 蓝牙权限授予后，再申请定位权限
     * 定位权限授予后，开启蓝牙
     * @param requestCode 请求码
     * @param permissions 权限
     * @param grantResults 授权结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: ");
        // An empty grantResults array leaves isGetAll true, so it counts as a full grant.
        boolean isGetAll = true;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                isGetAll = false;
                break;
            }
        }
        if (requestCode == REQUEST_CODE_PERMISSION_BLE) {
            if (isGetAll) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // After the bluetooth grants, location permissions are requested directly
                    // under code 2. A denial at either step ends the chain silently.
                    requestPermissions(LocationPermissionArr, REQUEST_CODE_PERMISSION_LOCATION);
                }
            }
        } else if(requestCode == REQUEST_CODE_PERMISSION_LOCATION){
            if (isGetAll) {
                openBLE();
            }
        }
    }






    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: ");
        // resultCode is ignored here; the service state itself is checked again, and if the
        // service is still off nothing further happens.
        if (requestCode == REQUEST_CODE_LOCATION_SERVICE) {
            if (CommonUtil.isLocServiceEnable(this)) {
                checkBlePermission();
            }
        } else if (requestCode == REQUEST_CODE_BLE){
            // The enable-bluetooth result is not checked, so the ready broadcast goes out whether
            // or not the user turned bluetooth on.
            sendPermissionBroadcast();
        }
    }

    /**
     * 开启蓝牙
     */
    public void openBLE(){
        Log.d(TAG, "openBLE: ");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter, meaning no bluetooth hardware, is handled like a disabled one, and the
        // enable request is still started.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            //没有开启蓝牙
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_CODE_BLE);
        } else {
            sendPermissionBroadcast();
        }
    }


    /**
     * 发送蓝牙准备就绪的广播
     */
    private void sendPermissionBroadcast(){
        Log.d(TAG, "sendPermissionBroadcast: ");
        sendBroadcast(new Intent(BROADCAST_BLE_PREPARE));
        // saveGetAllPermission is called only while the manager's isGetAllPermission flag reads
        // false.
        if (!MyBleManager.getInstance().isGetAllPermission) {
            MyBleManager.getInstance().saveGetAllPermission();
        }
    }


    /**
     * 判断是否已获取蓝牙，定位相关的所有权限
     */
    protected boolean isGetAllPermission(){
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }
        return true;
    }
}
