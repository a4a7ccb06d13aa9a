/*
 * Settings screen that shows the device-reported temperature unit, power level and firmware
 * version, and sends commands to the first connected BLE device. On create it first renders
 * whatever the Resource singleton already holds, then registers listeners on it. Those listeners
 * are called from the parsing thread, so each one hops to the UI thread before refreshing views.
 * The version is requested from the device only while Resource holds an empty version string, and
 * the reply comes back through Resource's parser to onVersionInfoListener. The unit label changes
 * only when a later reading from the device is parsed, not when a unit command is sent.
 */
package com.privavio.lt.thermometer.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.privavio.lt.thermometer.R;
import com.privavio.lt.thermometer.analysis.Resource;
import com.privavio.lt.thermometer.manager.MyBleManager;
import com.privavio.lt.thermometer.utils.ProtocolManager;

import java.util.List;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "CC_SettingActivity";

    private RelativeLayout rlRestoreFactorySetting;

    private TextView tvVersionNumber;
    private TextView tvTemperatureUnit;
    private TextView tvPower;

    private AlertDialog temperatureDialog;
    private ImageView ivC, ivF;
    private boolean tempIsC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adjustStatusBar();
        setContentView(R.layout.activity_setting);

        initView();

        refreshTemperatureUnit();
        // Registered after the first refresh, so current values show even if no new reading
        // arrives. The field holds one listener, so this replaces whatever another screen set.
        Resource.getInstance().onTemperatureUnitChangeListener = () -> runOnUiThread(this::refreshTemperatureUnit);

        refreshVersionInfo();
        // Until the device answers the request below, refreshVersionInfo shows an empty text.
        Resource.getInstance().onVersionInfoListener = () -> runOnUiThread(this::refreshVersionInfo);
        // 有没有向设备请求过固件版本号
        if (Resource.getInstance().getVersionNumStr().equals("")) {
            requestVersionInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The singleton must not keep this screen. The unit listener is not cleared here:
        // MainActivity has already taken it back in onResume.
        Resource.getInstance().onVersionInfoListener = null;
    }

    private void refreshVersionInfo() {
        tvVersionNumber.setText(Resource.getInstance().getVersionNumStr());
    }

    /**
     * Also sets the power label: the unit-change callback fires on every parsed reading, so it is
     * where fresh power values reach this screen.
     */
    private void refreshTemperatureUnit() {
        if (Resource.isC) {
            tvTemperatureUnit.setText("℃");
        } else {
            tvTemperatureUnit.setText("℉");
        }

        // Power 1 shows high; every other value shows low, including 0 before any reading arrives.
        if (Resource.getInstance().getPower() == 1) {
            tvPower.setText(R.string.high);
        } else {
            tvPower.setText(R.string.low);
        }
    }

    private void initView() {
        rlRestoreFactorySetting = findViewById(R.id.rl_restore_factory_setting);
        rlRestoreFactorySetting.setOnClickListener(this);

        tvVersionNumber = findViewById(R.id.tvVersionNumber);
        tvTemperatureUnit = findViewById(R.id.tvTemperatureUnit);
        tvTemperatureUnit.setOnClickListener(this);
        tvPower = findViewById(R.id.tvPower);
        tvPower.setOnClickListener(this);

        findViewById(R.id.ivArrowRight).setOnClickListener(this);
        findViewById(R.id.ivBack).setOnClickListener(this);
    }

    /**
     * Gives the screen a white status bar with dark icons. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
     * needed for setStatusBarColor to take effect, and the translucent flag is cleared.
     */
    private void adjustStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
    }

    @Override
    public void onClick(View view) {
        // The arrow and the unit text both open the same unit picker.
        switch (view.getId()) {
            case R.id.ivArrowRight:
            case R.id.tvTemperatureUnit: {
                showTemperatureDialog();
                break;
            }
            case R.id.ivBack: {
                finish();
                break;
            }
            case R.id.rl_restore_factory_setting: {
                // Restoring factory settings asks for confirmation first; the negative button
                // passes a null listener, so it only closes the dialog.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.tip)
                        .setMessage(R.string.confirm_restore_factory_setting)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                                restoreFactorySetting();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
            }
        }
    }

    /**
     * 恢复出厂设置
     */
    private void restoreFactorySetting() {
        // Only the first connected device gets the command; with none connected nothing is sent
        // and nothing is shown. Resource handles the device's 0xA5 reply and clears its buffered
        // data when byte 5 of that frame is 0x01.
        List<BleDevice> allConnectedDevice = BleManager.getInstance().getAllConnectedDevice();
        if (allConnectedDevice != null && !allConnectedDevice.isEmpty()) {
            BleDevice bleDevice = allConnectedDevice.get(0);
            MyBleManager.getInstance().setWrite(bleDevice, ProtocolManager.getInstance().restoreFactorySetting());
        }
    }

    /**
     * 请求固件版本号
     */
    private void requestVersionInfo() {
        // Same first-device rule as restoreFactorySetting. The answer arrives asynchronously and
        // is shown through onVersionInfoListener.
        List<BleDevice> allConnectedDevice = BleManager.getInstance().getAllConnectedDevice();
        if (allConnectedDevice != null && !allConnectedDevice.isEmpty()) {
            BleDevice bleDevice = allConnectedDevice.get(0);
            MyBleManager.getInstance().setWrite(bleDevice, ProtocolManager.getInstance().getVersionInfo());
        }
    }

    /**
     * The dialog is built once and reused; each opening resets ivC, ivF and tempIsC to the
     * device-reported unit.
     */
    private void showTemperatureDialog() {
        if (temperatureDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_temperature_unit, null);
            ivC = contentView.findViewById(R.id.ivC);
            ivF = contentView.findViewById(R.id.ivF);
            // Row taps only change the local choice and the checkmarks; nothing is sent until
            // confirm.
            contentView.findViewById(R.id.rlC).setOnClickListener((v) -> {
                ivC.setVisibility(View.VISIBLE);
                ivF.setVisibility(View.GONE);
                tempIsC = true;
            });
            contentView.findViewById(R.id.rlF).setOnClickListener((v) -> {
                ivC.setVisibility(View.GONE);
                ivF.setVisibility(View.VISIBLE);
                tempIsC = false;
            });
            // 取消
            contentView.findViewById(R.id.tvCancel).setOnClickListener((v) -> {
                temperatureDialog.dismiss();
            });
            // 确认
            contentView.findViewById(R.id.tvConfirm).setOnClickListener((v) -> {
                // Writes through BleManager with MyBleManager's service and write UUIDs; success
                // and failure are only logged.
                temperatureDialog.dismiss();
                List<BleDevice> allConnectedDevice = BleManager.getInstance().getAllConnectedDevice();
                if (allConnectedDevice != null && allConnectedDevice.size() > 0) {
                    // changeTemperatureUnit receives 1 for Fahrenheit and 0 for Celsius, e.g.
                    // picking ℉ leaves tempIsC false and sends 1. Resource.isC is not touched
                    // here; the label follows when the device's next reading reports the new unit.
                    BleManager.getInstance().write(
                            allConnectedDevice.get(0),
                            MyBleManager.ServiceUUID,
                            MyBleManager.WriteUUID,
                            ProtocolManager.getInstance().changeTemperatureUnit(!tempIsC ? 1 : 0),
                            false,
                            new BleWriteCallback() {
                                @Override
                                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                    Log.d(TAG, "onWriteSuccess: " + justWrite.length + " --- " + HexUtil.formatHexString(justWrite, true));
                                }

                                @Override
                                public void onWriteFailure(BleException exception) {
                                    Log.d(TAG, "onWriteFailure: ");
                                }
                            }
                    );
                }
            });
            builder.setView(contentView);

            temperatureDialog = builder.create();
        }

        // Showing a dialog on a finishing activity throws. The checkmarks and the choice are reset
        // from the device-reported unit each time, discarding an unconfirmed choice.
        if (!isFinishing()) {
            tempIsC = Resource.isC;
            if (Resource.isC) {
                ivC.setVisibility(View.VISIBLE);
                ivF.setVisibility(View.GONE);
            } else {
                ivC.setVisibility(View.GONE);
                ivF.setVisibility(View.VISIBLE);
            }
            temperatureDialog.show();
            // Window position and size are applied after show(): bottom of the screen, 90% of the
            // display width, 360dp tall, transparent background.
            setDialogParam(temperatureDialog);
        }
    }

    private void setDialogParam(AlertDialog dialog) {
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // Example: on a display 1080px wide the dialog is 972px wide.
        params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.9);
        params.height = dip2px(360);
        dialogWindow.setAttributes(params);
    }

    private int dip2px(float dpValue) {
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 10dp at density 1.75 is 17.5, plus 0.5
        // gives 18 instead of 17.
        return (int) (dpValue * scale + 0.5f);
    }
}
