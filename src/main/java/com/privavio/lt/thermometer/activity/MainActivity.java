/*
 * Runs the main screen of a thermometer app. It shows the current temperature and humidity, a
 * comfort tip, a Bluetooth status line and two line charts of the day's readings, all read from
 * the Resource singleton. Views and charts are set up in onCreate. After that, Resource callbacks
 * and broadcasts drive the refreshes. MyBroadcastReceiver turns adapter state changes, connection
 * broadcasts and foreground/background switches into MyBleManager and BleManager calls, and delays
 * a disconnect by 2500 ms after the app leaves the foreground. onDestroy unregisters the receiver,
 * tears down BLE and detaches the Resource listeners.
 */
package com.privavio.lt.thermometer.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.clj.fastble.BleManager;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.privavio.lt.thermometer.MyApplication;
import com.privavio.lt.thermometer.R;
import com.privavio.lt.thermometer.analysis.Resource;
import com.privavio.lt.thermometer.entity.HumidityEntity;
import com.privavio.lt.thermometer.enumerate.BleStateEnum;
import com.privavio.lt.thermometer.listener.AppLifecycleListener;
import com.privavio.lt.thermometer.manager.MyBleManager;
import com.privavio.lt.thermometer.marker.TemperatureMarkerView;
import com.privavio.lt.thermometer.utils.AnalyseManager;
import com.privavio.lt.thermometer.utils.HumidityFormatter;
import com.privavio.lt.thermometer.utils.TemperatureFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "CC_MainActivity";
    /**
     * tvTemperature, tvHumidity and tvTemperatureUnit are written by both showData and
     * refreshBluetoothSignal; whichever runs last decides what is on screen.
     */
    private TextView tvTemperatureTitle, tvBleSignTip, tvTip, tvHumidity, tvTemperature, tvTemperatureUnit;
    private ImageView ivBleSign;
    private LineChart temperatureLineChart, humidityLineChart;
    /**
     * Hour labels for the humidity chart's x axis, one per day-list entry, so label i belongs to
     * chart x value i; filled by setHumidityData and shared with the marker view.
     */
    private final ArrayList<String> xDataDay = new ArrayList<>();
    private LinearLayout llBluetoothSignal;
    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * posts mDisconnectRunnable to the main looper.
     */
    private final Handler mHandler = new Handler();
    private MyBroadcastReceiver myBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        setContentView(R.layout.activity_main);
        adjustStatusBar();
        // Order matters here: each chart's init must run before its data setter, because the
        // setter reads the chart field that the init assigns.
        initView();
        // The receiver is registered before MyBleManager is initialised and Bluetooth is opened
        // below.
        initBroadcast();
        initTemperatureLineChart();
        setTemperatureData();
        initHumidityLineChart();
        setHumidityData();
        AnalyseManager.getInstance().startThread(new Date());
        // The callback is wrapped in runOnUiThread so the charts and status views are always
        // touched on the main thread, whatever thread Resource calls it from.
        Resource.getInstance().onReceiveHourDataListener = () -> runOnUiThread(() -> {
            //数据刷新
            setTemperatureData();
            setHumidityData();
            refreshBluetoothSignal();

        });
        MyBleManager.getInstance().init(this, new Handler());
        MyBleManager.getInstance().initBleManager();
        // With every permission already granted, Bluetooth is opened directly; otherwise the
        // location-service check runs first.
        if (MyBleManager.getInstance().isGetAllPermission) {
            openBLE();
        } else {
            checkLocationServiceIsOpen();
        }
    }

    private void initTemperatureLineChart() {
        temperatureLineChart = findViewById(R.id.lineChart);
        temperatureLineChart.setOnClickListener(this);
        temperatureLineChart.setDoubleTapToZoomEnabled(false);
        // Both y axes are hidden, but the left axis still scales the data; 50 percent space at the
        // top and bottom keeps the curve and its value labels away from the chart edges.
        temperatureLineChart.getAxisLeft().setEnabled(false);
        temperatureLineChart.getAxisRight().setEnabled(false);
        temperatureLineChart.getAxisLeft().setSpaceBottom(50f);
        temperatureLineChart.getAxisLeft().setSpaceTop(50f);
        temperatureLineChart.setDescription(null);
        XAxis xAxis = temperatureLineChart.getXAxis();
        xAxis.setDrawLabels(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        // Touch is off, so taps never reach chart gestures; only the click listener set above
        // opens the curves screen.
        temperatureLineChart.setTouchEnabled(false);
        temperatureLineChart.getLegend().setEnabled(false);
    }

    private void initHumidityLineChart() {
        humidityLineChart = findViewById(R.id.lineChart2);
        humidityLineChart.setOnClickListener(this);
        humidityLineChart.setDoubleTapToZoomEnabled(false);
        humidityLineChart.getAxisLeft().setEnabled(false);
        humidityLineChart.getAxisRight().setEnabled(false);
        humidityLineChart.getAxisLeft().setSpaceBottom(50f);
        humidityLineChart.getAxisLeft().setSpaceTop(50f);
        humidityLineChart.setDescription(null);
        XAxis xAxis = humidityLineChart.getXAxis();
        // Unlike the temperature chart, this chart draws x labels at the bottom, so the hour row
        // under the humidity curve serves both charts.
        xAxis.setDrawLabels(true);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The x value is truncated to an index into xDataDay, and any index past the end
                // falls back to the last label; for example, with 24 labels a value of 25.0 shows
                // label 23.
                int i = (int) value;
                if (i >= xDataDay.size()) {
                    i = xDataDay.size() - 1;
                }
                return xDataDay.get(i);
            }
        });
        humidityLineChart.setTouchEnabled(false);
        humidityLineChart.getLegend().setEnabled(false);
    }

    private void initView() {

        tvTemperatureTitle = findViewById(R.id.tv1);
        tvBleSignTip = findViewById(R.id.tvBleSignTip);
        tvTip = findViewById(R.id.tvTip);
        tvHumidity = findViewById(R.id.tvHumidity);
        tvTemperature = findViewById(R.id.tvTemperature);
        tvTemperatureUnit = findViewById(R.id.tvTemperatureUnit);
        LinearLayout llChart = findViewById(R.id.llChart);
        llChart.setOnClickListener(this);
        ivBleSign = findViewById(R.id.ivBleSign);
        llBluetoothSignal = findViewById(R.id.llBluetoothSignal);
        TextView tvSetting = findViewById(R.id.tvSetting);
        tvSetting.setOnClickListener(this);
        ImageView ivSetting = findViewById(R.id.ivSetting);
        ivSetting.setOnClickListener(this);
        ImageView ivScan = findViewById(R.id.ivScan);
        ivScan.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Reassigned on each resume because onDestroy clears it. A unit change then re-runs
        // showData on the UI thread.
        Resource.getInstance().onTemperatureUnitChangeListener = () -> runOnUiThread(this::showData);
        // showData runs before refreshBluetoothSignal, so when there is no connection the
        // placeholders written by the refresh replace the values shown here.
        showData();
        refreshBluetoothSignal();

    }

    private void showData() {
        //给当前气温赋值
        float tem = Resource.getInstance().getTemperature();
        float hum = Resource.getInstance().getHumidity();
        // A reading of exactly 0 is shown as 26.1 ℃, and a humidity of exactly 0 as 99, so a true
        // zero reading can't be displayed.
        if (tem == 0.0f) {
            tem = 26.1f;
        }
        if (hum == 0.0f) {
            hum = 99f;
        }
        if (Resource.isC) {
            // Locale.CHINA fixes the decimal separator to a dot and one decimal place, e.g. 23.46
            // shows as "23.5".
            tvTemperature.setText(String.format(Locale.CHINA, "%.1f", tem));
            tvTemperatureUnit.setText("℃");
            tvTemperatureTitle.setText(getString(R.string.temperature) + "℃");
        } else {
            // Fahrenheit is derived at display time from the stored Celsius value, e.g. 25.0 × 1.8
            // + 32 = 77.0 ℉.
            tvTemperature.setText(String.format(Locale.CHINA, "%.1f", tem * 1.8 + 32));
            tvTemperatureUnit.setText("℉");
            tvTemperatureTitle.setText(getString(R.string.temperature) + "℉");
        }

        tvHumidity.setText(String.format(Locale.CHINA, "%.1f", hum));
        int temperatureTipId;
        int humidityTipId;
        // 舒适度按摄氏温度判断
        if (tem < 18) {
            temperatureTipId = R.string.Cold;
        } else if (tem > 28) {
            temperatureTipId = R.string.Torridity;
        } else {
            temperatureTipId = R.string.Comfort;
        }
        // Humidity works the same way: below 40 is dry, above 65 is humid, and 40 to 65 inclusive
        // is comfortable, e.g. 65.0 gives Comfort and 65.1 gives Humidity.
        if (hum < 40) {
            humidityTipId = R.string.Dry;
        } else if (hum > 65f) {
            humidityTipId = R.string.Humidity;
        } else {
            humidityTipId = R.string.Comfort;
        }
        // The current_temperature string must have two format slots, filled in order with the
        // temperature tip and then the humidity tip.
        tvTip.setText(String.format(getResources().getString(R.string.current_temperature), getResources().getString(temperatureTipId), getResources().getString(humidityTipId)));
    }

    /**
     * 刷新蓝牙信号显示
     */
    private void refreshBluetoothSignal() {
        // There are three outcomes: connected with the download done hides the icon and shows the
        // first device's remark name; connected but still receiving shows the icon and a refresh
        // message; any other state shows the disconnected text and placeholders.
        if (MyBleManager.getInstance().getBleStateEnum() == BleStateEnum.CONNECT_SUCCESS) {
            if (Resource.getInstance().isReceiveComplete()) {
                ivBleSign.setVisibility(View.GONE);
                // With no device in the list, the tip text is left as it was.
                if (MyBleManager.getInstance().mBleDeviceList != null && MyBleManager.getInstance().mBleDeviceList.size() > 0) {
                    tvBleSignTip.setText(MyBleManager.getInstance().mBleDeviceList.get(0).getRemarkName());
                }
            } else {
                ivBleSign.setVisibility(View.VISIBLE);
                tvBleSignTip.setText(R.string.record_data_refresh);
            }

        } else {
            ivBleSign.setVisibility(View.VISIBLE);
            tvBleSignTip.setText(R.string.the_bluetooth_signal_is_disconnected);
            //断开信号，显示占位符
            tvTemperature.setText("LL.L");
            // The unit still follows Resource.isC while the value shows the placeholder, so
            // switching units while disconnected keeps the right symbol.
            if (Resource.isC) {
                tvTemperatureUnit.setText("℃");
            } else {
                tvTemperatureUnit.setText("℉");
            }
            tvHumidity.setText("LL");
        }
    }

    /**
     * 温度折线图
     */
    private void setTemperatureData() {
        // Falls back to today when Resource has no current date selected.
        Date date = Resource.getInstance().getCurrentDate();
        if (date == null) {
            date = new Date();
        }
        ArrayList<Entry> values = new ArrayList<>();
        // Both charts read the same day list, so x value i means the same reading in the
        // temperature and humidity charts.
        List<HumidityEntity> list = Resource.getInstance().getDayList(date);
        if (!list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                values.add(new Entry(i, list.get(i).temperature));
            }
        }
        // After the first call the chart already holds a data set; its values are swapped in
        // place. notifyDataChanged recalculates the data's min/max, and notifyDataSetChanged lets
        // the chart recompute its axes before the redraw below.
        if (temperatureLineChart.getData() != null && temperatureLineChart.getData().getDataSetCount() > 0) {
            LineDataSet lineDataSet = (LineDataSet) temperatureLineChart.getData().getDataSetByIndex(0);
            lineDataSet.setValues(values);
            temperatureLineChart.getData().notifyDataChanged();
            temperatureLineChart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(values, getResources().getString(R.string.temperature_unit));
            set1.setColor(ContextCompat.getColor(this, R.color.temperature_line_color));
            set1.setDrawHighlightIndicators(false);
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawFilled(true);
            set1.setFillColor(ContextCompat.getColor(this, R.color.temperature_line_color));
            // A fill alpha of 15 out of 255 gives a faint shade of the line colour under the
            // curve.
            set1.setFillAlpha(15);
            set1.setValueFormatter(new TemperatureFormatter());
            //描点设置
            set1.setCircleColor(ContextCompat.getColor(this, R.color.temperature_line_color));
            set1.setCircleRadius(3f);
            set1.setDrawCircleHole(true);
            set1.setCircleHoleColor(Color.WHITE);

            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setLineWidth(2f);
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            LineData lineData = new LineData(set1);
            lineData.setValueTextColor(ContextCompat.getColor(this, R.color.text_color_gray));
            lineData.setValueTextSize(9f);
            temperatureLineChart.setData(lineData);
        }
        temperatureLineChart.invalidate();
    }

    /**
     * 湿度折线图
     */
    private void setHumidityData() {
        Date date = Resource.getInstance().getCurrentDate();
        if (date == null) {
            date = new Date();
        }
        ArrayList<Entry> values = new ArrayList<>();
        List<HumidityEntity> list = Resource.getInstance().getDayList(date);
        if (!list.isEmpty()) {
            // The labels are rebuilt only when there are readings. With an empty day list, the
            // previous labels stay while the chart gets an empty value list.
            xDataDay.clear();
            Calendar calendar = Calendar.getInstance();
            for (int i = 0; i < list.size(); i++) {
                values.add(new Entry(i, list.get(i).humidity));
                calendar.setTime(list.get(i).date);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                // Hours below 10 get a leading zero so every label has two digits, e.g. hour 9
                // becomes "09:00" and hour 14 becomes "14:00".
                if (hour > 9) {
                    xDataDay.add(String.format("%s:00", hour));
                } else {
                    xDataDay.add(String.format("0%s:00", hour));
                }
            }
        }
        // A new marker is built and attached on each refresh, and it is handed the same xDataDay
        // list the axis formatter reads.
        TemperatureMarkerView mv = new TemperatureMarkerView(this, R.layout.temperature_marker_view);
        mv.setChartView(humidityLineChart); // For bounds control
        humidityLineChart.setMarker(mv); // Set the marker to the chart
        mv.setXData(xDataDay);
        if (humidityLineChart.getData() != null && humidityLineChart.getData().getDataSetCount() > 0) {
            LineDataSet lineDataSet = (LineDataSet) humidityLineChart.getData().getDataSetByIndex(0);
            lineDataSet.setValues(values);
            humidityLineChart.getData().notifyDataChanged();
            humidityLineChart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(values, getResources().getString(R.string.temperature_unit));
            set1.setColor(ContextCompat.getColor(this, R.color.humidity_line_color));
            set1.setDrawHighlightIndicators(false);
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            //设置折线图下方背景颜色
            set1.setDrawFilled(true);
            set1.setFillColor(ContextCompat.getColor(this, R.color.humidity_line_color));
            set1.setFillAlpha(15);
            set1.setValueFormatter(new HumidityFormatter());
            //描点设置
            set1.setCircleColor(ContextCompat.getColor(this, R.color.humidity_line_color));
            set1.setCircleRadius(3f);
            //是否设置点的空心样式
            set1.setDrawCircleHole(true);
            set1.setCircleHoleColor(Color.WHITE);

            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setLineWidth(2f);
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            LineData lineData = new LineData(set1);
            lineData.setValueTextColor(ContextCompat.getColor(this, R.color.text_color_gray));
            lineData.setValueTextSize(9f);
            humidityLineChart.setData(lineData);
        }
        humidityLineChart.invalidate();
    }

    @Override
    public void onClick(View v) {
        // The label and both charts open the curves screen, and the text and icon settings entries
        // share one target.
        switch (v.getId()) {
            case R.id.llChart:
            case R.id.lineChart:
            case R.id.lineChart2:
                startActivity(new Intent(this, DataCurvesActivity.class));
                break;
            case R.id.tvSetting:
            case R.id.ivSetting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.ivScan:
                // The device list opens only with every permission granted; otherwise a dialog
                // offers to open this app's system details page, where permissions can be changed.
                if (isGetAllPermission()) {
                    startActivity(new Intent(this, DeviceListActivity.class));
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.tip)
                            .setMessage(R.string.Please_allow_for_bluetooth_and_location_permissions)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The "package:" URI makes ACTION_APPLICATION_DETAILS_SETTINGS
                                    // open this app's own entry rather than a general list.
                                    Uri packageURI = Uri.parse("package:" + getPackageName());
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
                break;
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        /**
         * Returned by getIntExtra when the state extra is missing, so such an intent falls through
         * to the default branch as an unknown state.
         */
        int DEFAULT_VALUE_BLUETOOTH = 1000;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with no action are ignored.
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                Log.d(TAG, "onReceive: action   " + action);
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // 蓝牙状态
                        int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, DEFAULT_VALUE_BLUETOOTH);
                        switch (bluetoothState) {
                            case BluetoothAdapter.STATE_OFF: {
                                Log.d(TAG, "onReceive: 蓝牙已关闭");
                                // The receiver already runs on the main thread here. After
                                // STATE_TURNING_OFF has set DISCONNECT, this refresh shows the
                                // disconnected placeholders.
                                runOnUiThread(() -> refreshBluetoothSignal());
                                break;
                            }
                            case BluetoothAdapter.STATE_ON: {
                                Log.d(TAG, "onReceive: 蓝牙已开启");
                                // Nothing is started when lastConnectDeviceName is empty.
                                if (MyBleManager.getInstance().lastConnectDeviceName.isEmpty()) {
                                    return;
                                }
                                // Automatic reconnection needs every permission and at least one
                                // active activity. With a stored MAC the known device is
                                // reconnected; without one a scan starts.
                                if (isGetAllPermission() && MyApplication.appLifecycleListener.getActiveActivities() > 0) {
                                    if (MyBleManager.getInstance().getMac().isEmpty()) {
                                        MyBleManager.getInstance().startScan();
                                    } else {
                                        MyBleManager.getInstance().reConnect();
                                    }
                                }
                                break;
                            }
                            case BluetoothAdapter.STATE_TURNING_ON:
                                Log.d(TAG, "onReceive: 蓝牙正在打开");
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                Log.d(TAG, "onReceive: 蓝牙正在关闭");
                                // Teardown happens while the adapter is still turning off:
                                // scanning stops, the device is disconnected, the state is set to
                                // DISCONNECT before the OFF broadcast arrives, and then the
                                // BleManager instance is destroyed.
                                BleManager.getInstance().cancelScan();
                                MyBleManager.getInstance().disconnectDevice();
                                MyBleManager.getInstance().setBleStateEnum(BleStateEnum.DISCONNECT);
                                BleManager.getInstance().disconnectAllDevice();
                                BleManager.getInstance().destroy();
                                break;
                            default:
                                Log.e("BlueToothError", "蓝牙状态未知");
                                break;
                        }
                        break;
                    case BROADCAST_BLE_PREPARE:
                        //蓝牙扫描
                        scan();
                        break;
                    case MyBleManager.BROADCAST_CONNECT_SUCCESS:
                    case MyBleManager.BROADCAST_DISCONNECT:
                        //蓝牙连接状态刷新
                        refreshBluetoothSignal();
                        break;
                    case AppLifecycleListener.BROADCAST_IN_FOREGROUND:
                        // The extra defaults to false, so a broadcast without it is treated as
                        // going to the background.
                        boolean isForeground = intent.getBooleanExtra("inForeground", false);
                        if (!isGetAllPermission()) {
                            return;
                        }
                        // Any exception from cancelScan is only printed, so the
                        // foreground/background handling below still runs.
                        try {
                            BleManager.getInstance().cancelScan();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (isForeground) {
                            // Coming back within 2500 ms of leaving cancels the pending
                            // disconnect, so a short trip to another app keeps the connection; a
                            // reconnect is tried only if the state is DISCONNECT.
                            mHandler.removeCallbacks(mDisconnectRunnable);//移除runnable
                            if (MyBleManager.getInstance().getBleStateEnum() == BleStateEnum.DISCONNECT) {
                                MyBleManager.getInstance().reConnect();
                            }
                        } else {
                            // 不在前台
                            mHandler.postDelayed(mDisconnectRunnable, 2500);
                        }
                        break;
                }
            }
        }
    }

    /**
     * The receiver stays registered from onCreate to onDestroy, so it also handles broadcasts
     * while this screen is in the background.
     */
    private void initBroadcast() {
        myBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter mIntentFilter = new IntentFilter();
        //蓝牙打开关闭监听
        mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        //准备好了
        mIntentFilter.addAction(BROADCAST_BLE_PREPARE);
        //锁屏
        mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        //连接成功
        mIntentFilter.addAction(MyBleManager.BROADCAST_CONNECT_SUCCESS);
        //蓝牙连接断开
        mIntentFilter.addAction(MyBleManager.BROADCAST_DISCONNECT);
        //前后台切换
        mIntentFilter.addAction(AppLifecycleListener.BROADCAST_IN_FOREGROUND);
        //注册广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 on, context-registered receivers must declare whether they are exported.
            // Not exported means only the app's own broadcasts and system broadcasts reach it.
            registerReceiver(myBroadcastReceiver, mIntentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(myBroadcastReceiver, mIntentFilter);
        }
    }

    private void scan() {
        // Same rule as the STATE_ON branch: with an empty lastConnectDeviceName no scan is
        // started.
        if (MyBleManager.getInstance().lastConnectDeviceName.equals("")) {
            return;
        }
        if (MyBleManager.getInstance().getBleStateEnum() == BleStateEnum.DISCONNECT && isGetAllPermission()) {
            MyBleManager.getInstance().startScan();
        }
    }

    /**
     * 调整状态栏颜色及位置。
     */
    private void adjustStatusBar() {
        Window window = getWindow();
        // LAYOUT_FULLSCREEN with LAYOUT_STABLE lets the content draw under the status bar, and
        // LIGHT_STATUS_BAR switches the status icons to dark for a light background.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take effect; the
        // transparent colour lets the layout show through.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Posted 2500 ms after the app goes to the background. It disconnects through both
     * MyBleManager and BleManager, and is removed if the app returns to the foreground before it
     * runs.
     */
    private final Runnable mDisconnectRunnable = () -> {
        MyBleManager.getInstance().disconnectDevice();
        BleManager.getInstance().disconnectAllDevice();
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // The receiver is unregistered before BleManager is destroyed, so no later broadcast can
        // call into the BLE objects being torn down.
        unregisterReceiver(myBroadcastReceiver);
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
        // Stops the thread that onCreate started with the current date.
        AnalyseManager.getInstance().stopThread();
        // The singleton must not keep this screen or update its views once it is gone.
        Resource.getInstance().onReceiveHourDataListener = null;
        Resource.getInstance().onTemperatureUnitChangeListener = null;
    }
}
