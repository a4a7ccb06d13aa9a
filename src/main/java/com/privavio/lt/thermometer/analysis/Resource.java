/*
 * Thread-shared singleton that reassembles BLE bytes into frames, parses them and holds the latest
 * reading, the firmware version and the hourly history. Bytes enter through addData into a staging
 * list guarded by tempListLock. Producer's loop moves them with put() into mDataList, and
 * Consumer's loop calls remove() to parse one frame at a time; both are synchronized on the
 * instance and wake each other with wait/notify. Parsed values go to fields and the static isC,
 * and listeners are called on the consumer thread. getDayList and getMonthList summarise the
 * hourly history, which needs setCurrentDate before hourly data is parsed.
 */
package com.privavio.lt.thermometer.analysis;

import android.util.Log;

import com.privavio.lt.thermometer.entity.HumidityEntity;
import com.privavio.lt.thermometer.entity.MonthDataEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Resource {
    private static final String TAG = "CC_Resource";

    /**
     * Static and written by the parsing thread on every reading, then read directly by screens;
     * true until a reading says otherwise.
     */
    public static boolean isC = true;
    /** 单位改变监听 */
    public OnTemperatureUnitChangeListener onTemperatureUnitChangeListener;
    public OnReceiveHourDataListener onReceiveHourDataListener;
    public OnVersionInfoListener onVersionInfoListener;

    /** 连接的设备做查询时的当前时间 */
    private Date mCurrentDate;

    /**
     * Parse buffer guarded by this instance's monitor; bytes are added at the tail and removed
     * only from the head, where the next frame search always starts.
     */
    private final List<Byte> mDataList = new LinkedList<>();
    /**
     * Staging list. addData takes only tempListLock and does not need the instance monitor. Where
     * both locks are taken, the monitor always comes first, then tempListLock.
     */
    private final List<Byte> mTempList = new LinkedList<>();
    private final Object tempListLock = new Object();
    /**
     * Hourly history, appended by analyseHourData and cleared only by cleanData or a factory-reset
     * reply; read under the monitor by getDayList and getMonthList.
     */
    private final List<HumidityEntity> mHumidityEntityList = new ArrayList<>();

    /**
     * SimpleDateFormat is not thread-safe; both formatters are used only inside synchronized
     * methods.
     */
    private final SimpleDateFormat mDaySimpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
    private final SimpleDateFormat mMonthSimpleDateFormat = new SimpleDateFormat("yyyyMM", Locale.CHINA);

    private float temperature, humidity;
    private int power;
    /**
     * Empty until a version frame is parsed; SettingActivity requests the version only while this
     * is empty.
     */
    private String versionNumStr = "";

    private volatile static Resource resource;

    private Resource() {
    }

    /**
     * Double-checked locking; the volatile field makes the fully constructed instance visible to
     * other threads.
     */
    public static Resource getInstance() {
        if (resource == null) {
            synchronized (Resource.class) {
                if (resource == null) {
                    resource = new Resource();
                }
            }
        }
        return resource;
    }

    public void setCurrentDate(Date currentDate) {
        mCurrentDate = currentDate;
    }

    /**
     * Called in a loop by Consumer. Any parse exception is caught and the head byte dropped, so
     * the loop keeps running and parsing resumes at the next frame. notify() wakes a producer
     * waiting at the 2048 cap.
     */
    public synchronized void remove() {
        while (mDataList.size() < 4) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            analyseData();
        } catch (Exception e) {
            e.printStackTrace();
            mDataList.remove(0);
        }
        notify();
    }

    private boolean isReceiveComplete;

    public boolean isReceiveComplete() {
        return isReceiveComplete;
    }

    /**
     * Parses at most one frame from the head of mDataList. An incomplete frame is left in place
     * for a later call. A bad header or checksum drops the head byte, so the next call looks for
     * the next frame.
     */
    private void analyseData() throws Exception {
        // Bytes 3 and 4 hold the length, so at least 5 bytes are needed before anything can be
        // read; with fewer, nothing is consumed.
        if (mDataList.size() <= 4) {
            Log.e(TAG, "analyseData: mDataList.size() <= 4");
            return;
        }

        int dataLength = 0;

        // 校验帧头
        boolean headError = (mDataList.get(0) & 0xFF) != 0xAA || (mDataList.get(1) & 0xFF) != 0xAA;
        if (headError) {
            mDataList.remove(0);
            return;
        }
        // Frame layout: AA AA, a command byte, a big-endian payload length, the payload, a
        // checksum and one further byte, hence payload + 7. Example: length bytes 00 06 give a
        // 13-byte frame.
        dataLength = ((mDataList.get(3) & 0xFF) << 8 | mDataList.get(4) & 0xFF) + 7;

        // 接收到的数据未完全、等待数据
        if (mDataList.size() < dataLength) {
            return;
        }

        // 校验和：除最后两个字节外所有字节之和的低 8 位
        List<Byte> data = mDataList.subList(0, dataLength);
        // Example: in a 13-byte frame the checksum is at index 11 and indices 0 to 10 are summed.
        // The sum adds signed bytes, but its low 8 bits equal those of an unsigned sum.
        byte checksum = data.get(data.size() - 2);
        int sum = 0;
        for (int i = 0; i < data.size() - 2; i++) {
            sum += data.get(i);
        }
        if ((checksum & 0xFF) != (sum & 0xFF)) {
            Log.e(TAG, "analyseData: 校验位错误");
            mDataList.remove(0);
            return;
        }

        // Copied out before dispatch. Handlers read the copy, and the factory-reset handler may
        // clear mDataList while the copy stays intact.
        Byte[] bytes = data.toArray(new Byte[0]);
        // 解析 数据
        int cmd = mDataList.get(2) & 0xFF;
        // Frames with any other command byte pass both checks and are just removed below.
        if (cmd == 0xA2) {
            analyseHygrometer(bytes);
        } else if (cmd == 0xA3) {
            analyseHourData(bytes);
        } else if (cmd == 0xA4) {
            analyseVersionInfo(bytes);
        } else if (cmd == 0xA5) {
            analyseRestoreFactorySetting(bytes);
        }

        // 清除此次数据
        int removeIndex = 0;
        // Removes exactly dataLength bytes from the head; the size check stops early if a
        // factory-reset reply has already cleared the buffer.
        while (mDataList.size() > 0) {
            mDataList.remove(0);
            removeIndex++;
            if (removeIndex == dataLength) {
                break;
            }
        }
    }

    private void analyseRestoreFactorySetting(Byte[] bytes) {
        // Only status 0x01 clears. Staged bytes not yet moved by put() are discarded too, and the
        // removal loop in analyseData then finds an empty buffer.
        if (bytes[5] == 0x01) {
            mDataList.clear();
            synchronized (tempListLock) {
                mTempList.clear();
            }
            mHumidityEntityList.clear();
        }
    }

    private void analyseVersionInfo(Byte[] bytes) {
        byte[] readBuffer = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            readBuffer[i] = bytes[i];
        }

        // The length is read from mDataList, not the copy; this works because the frame stays at
        // the head until analyseData removes it after dispatch.
        int length = (mDataList.get(3) & 0xFF) << 8 | mDataList.get(4) & 0xFF;

        byte[] actualData = new byte[length];
        System.arraycopy(readBuffer, 5, actualData, 0, length);

        // Decoded with the platform default charset.
        versionNumStr = new String(actualData);

        if (onVersionInfoListener != null) {
            onVersionInfoListener.onVersionInfo();
        }
    }

    /**
     * 普通温湿度数据解析
     */
    private void analyseHygrometer(Byte[] bytes) {
        // Temperature is signed and humidity unsigned, both in tenths: temperature bytes 00 FA
        // give 25.0, and FF 9C give -10.0.
        temperature = ((bytes[5] << 8 | bytes[6] & 0xFF)) / 10f;
        humidity = ((bytes[7] & 0xFF) << 8 | bytes[8] & 0XFF) / 10f;
        // Stored as the raw signed byte.
        power = bytes[9];
        // Unit byte 0x00 means Celsius; any other value sets Fahrenheit. The unit listener is
        // called on every reading, whether the unit changed or not.
        isC = bytes[10] == 0x00;

        if (onTemperatureUnitChangeListener != null) {
            onTemperatureUnitChangeListener.onTemperatureUnitChange();
        }
        Log.d(TAG, "温度: " + temperature + "    湿度： " + humidity + "    电量： " + power + "    单位： " + (isC ? "摄氏度℃" : "华氏度℉"));
    }

    /**
     * 小时数据解析
     */
    private void analyseHourData(Byte[] bytes) {
        // A zero length returns before isReceiveComplete is set or the listener is called.
        int dataLength = ((bytes[3] & 0xFF) << 8 | bytes[4] & 0xFF);
        if (dataLength == 0) {
            return;
        }
        Byte[] dataByte = new Byte[dataLength];
        System.arraycopy(bytes, 5, dataByte, 0, dataLength);

        // 每小时 4 字节：温度 2 字节，湿度 2 字节
        int hourLength = dataLength / 4;

        // Bytes beyond a multiple of 4 are ignored. Starting at mCurrentDate minus hourLength
        // hours and adding one hour before each record stamps the last record at mCurrentDate: 12
        // bytes give 3 records at now-2h, now-1h and now. A null mCurrentDate makes setTime throw,
        // and remove() then drops only the head byte.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mCurrentDate);
        calendar.add(Calendar.HOUR_OF_DAY, -(hourLength));

        for (int i = 0; i < hourLength; i++) {
            // Same decoding as analyseHygrometer: signed temperature, unsigned humidity, both in
            // tenths.
            int tempInt = ((dataByte[i * 4].byteValue() << 8) | (dataByte[i * 4 + 1].byteValue() & 0xFF));
            int humiInt = ((dataByte[i * 4 + 2].byteValue() & 0xFF) << 8) | (dataByte[i * 4 + 3].byteValue() & 0xFF);
            float temp = tempInt / 10f;
            float humi = humiInt / 10f;
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            HumidityEntity entity = new HumidityEntity(temp, humi, calendar.getTime());
            mHumidityEntityList.add(entity);
        }

        // Set by the first non-empty hourly frame and cleared only by cleanData.
        isReceiveComplete = true;
        if (onReceiveHourDataListener != null) {
            onReceiveHourDataListener.onReceiveHourData();
        }
    }

    public synchronized void put() {
        // Blocks only while the buffer holds exactly 2048 bytes; notify() in remove() wakes it
        // after a parse attempt.
        while (mDataList.size() == 2048) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Moves all staged bytes in one step, keeping arrival order; notify() then wakes a
        // consumer waiting for 4 bytes.
        synchronized (tempListLock) {
            mDataList.addAll(mTempList);
            mTempList.clear();
        }
        notify();
    }

    public void addData(byte[] data) {
        synchronized (tempListLock) {
            for (byte b : data) {
                mTempList.add(b);
            }
        }
    }

    /**
     * 获取该天的数据
     */
    public synchronized List<HumidityEntity> getDayList(Date date) {
        // Filters by the yyyyMMdd string, so the day boundary follows the default time zone.
        long st = System.currentTimeMillis();
        List<HumidityEntity> dayList = new ArrayList<>();

        String compareData = mDaySimpleDateFormat.format(date);
        for (HumidityEntity entity : mHumidityEntityList) {
            // 跳过湿度为 6553.5 的数据
            if (entity.humidity == 6553.5f) {
                continue;
            }
            String dateStr = mDaySimpleDateFormat.format(entity.date);
            if (dateStr.equals(compareData)) {
                dayList.add(entity);
            }
        }
        Log.d(TAG, "getDayList耗时: " + (System.currentTimeMillis() - st));
        return dayList;
    }

    /**
     * 获取该月的数据
     */
    public synchronized List<MonthDataEntity> getMonthList(Date date) {
        long st = System.currentTimeMillis();
        List<MonthDataEntity> monthList = new ArrayList<>();
        List<HumidityEntity> monthTemp = new ArrayList<>();

        String compareData = mMonthSimpleDateFormat.format(date);

        for (HumidityEntity humidityEntity : mHumidityEntityList) {
            // 跳过湿度为 6553.5 的数据
            if (humidityEntity.humidity == 6553.5f) {
                continue;
            }
            String dateStr = mMonthSimpleDateFormat.format(humidityEntity.date);
            if (dateStr.equals(compareData)) {
                monthTemp.add(humidityEntity);
            }
        }

        // 按天分组
        Map<String, List<HumidityEntity>> map = new HashMap<>();
        // Groups the month's entries by day string. Once a day's list is created, the same list
        // object is reused, so put() just stores it again.
        for (HumidityEntity humidityEntity : monthTemp) {
            String key = mDaySimpleDateFormat.format(humidityEntity.date);
            List<HumidityEntity> humidityEntities;
            if (!map.containsKey(key)) {
                humidityEntities = new ArrayList<>();
            } else {
                humidityEntities = map.get(key);
            }
            humidityEntities.add(humidityEntity);
            map.put(key, humidityEntities);
        }

        // HashMap yields days in no particular order, hence the date sort at the end.
        for (String key : map.keySet()) {
            List<Float> tempList = new ArrayList<>();
            List<Float> humiList = new ArrayList<>();
            List<HumidityEntity> humidityEntities = map.get(key);
            if (humidityEntities == null || humidityEntities.isEmpty()) {
                continue;
            }
            for (HumidityEntity entity : humidityEntities) {
                tempList.add(entity.temperature);
                humiList.add(entity.humidity);
            }
            bubbleSort(tempList);
            bubbleSort(humiList);

            // After the ascending sorts, first and last are each day's minimum and maximum, e.g.
            // temperatures 21.5, 19.0, 23.0 give 19.0 and 23.0. The date comes from the day's
            // first entry.
            MonthDataEntity monthDataEntity = new MonthDataEntity(tempList.get(0), tempList.get(tempList.size() - 1), humiList.get(0), humiList.get(humiList.size() - 1),  humidityEntities.get(0).date);
            monthList.add(monthDataEntity);
        }

        Log.d(TAG, "getMonthList耗时: " + (System.currentTimeMillis() - st));
        // Dates are compared with after(), so entries with equal dates keep their order.
        bubbleSortDate(monthList);
        return monthList;
    }

    /**
     * 冒泡排序，升序
     */
    public void bubbleSort(List<Float> list) {
        // Sorts in place; lists with 0 or 1 element are left unchanged.
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = 0; j < list.size() - 1 - i; j++) {
                if (list.get(j) > list.get(j + 1)) {
                    float temp = list.get(j);
                    list.set(j, list.get(j + 1));
                    list.set(j + 1, temp);
                }
            }
        }
    }

    /**
     * 按日期升序冒泡排序
     */
    public void bubbleSortDate(List<MonthDataEntity> list) {
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = 0; j < list.size() - 1 - i; j++) {
                if (list.get(j).date.after(list.get(j + 1).date)) {
                    MonthDataEntity monthDataEntity = list.get(j);
                    list.set(j, list.get(j + 1));
                    list.set(j + 1, monthDataEntity);
                }
            }
        }
    }

    public Date getCurrentDate() {
        return mCurrentDate;
    }

    public float getTemperature() {
        return temperature;
    }

    public float getHumidity() {
        return humidity;
    }

    public int getPower() {
        return power;
    }

    public String getVersionNumStr() {
        return versionNumStr;
    }

    /**
     * Resets the buffers, the history and the completion flag, but keeps the latest reading, the
     * version string, mCurrentDate and isC.
     */
    public synchronized void cleanData() {
        isReceiveComplete = false;
        mDataList.clear();
        synchronized (tempListLock) {
            mTempList.clear();
        }
        mHumidityEntityList.clear();
    }

    /** 单位改变监听器 */
    public interface OnTemperatureUnitChangeListener {
        void onTemperatureUnitChange();
    }

    public interface OnReceiveHourDataListener {
        void onReceiveHourData();
    }

    public interface OnVersionInfoListener {
        void onVersionInfo();
    }
}
