/*
 * Builds the byte frames the app sends for time sync, temperature unit get and change, hourly data
 * requests, version info and factory reset. Each public method picks a command code and a payload,
 * and encapsulateData wraps it with header, length, checksum and tail. Dates become six one-byte
 * fields through getFormatDateByteArray.
 */
package com.privavio.lt.thermometer.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * desc：组装协议数据帧
 */
public class ProtocolManager {

    private static volatile ProtocolManager protocolManager;

    public static ProtocolManager getInstance() {
        if (protocolManager == null) {
            synchronized (ProtocolManager.class) {
                if (protocolManager == null) {
                    protocolManager = new ProtocolManager();
                }
            }
        }
        return protocolManager;
    }

    private ProtocolManager() {
    }

    private final static String TAG = ProtocolManager.class.getSimpleName();

    /**
     * 时间校准
     *
     * @param currentDate 当前时间
     * @return 校准命令
     */
    public byte[] timeCalibration(Date currentDate) {
        // The payload is the six date bytes, so the frame is 13 bytes long.
        return encapsulateData(0xa1, getFormatDateByteArray(currentDate));
    }


    /**
     * 获取温度单位
     */
    public byte[] getTemperatureUnit() {
        // Shares code 0xa2 with changeTemperatureUnit; the first payload byte, 0x01 here and 0x02
        // there, tells the two apart.
        return encapsulateData(0xa2, new byte[]{0x01});
    }

    /**
     * 修改温度单位
     */
    public byte[] changeTemperatureUnit(int flag) {
        // flag is cast to a byte, so only its low 8 bits are sent.
        return encapsulateData(0xa2, new byte[]{0x02, (byte) flag});
    }

    //获取温湿度数据
    public byte[] getHourData(Date currentDate) {
        return encapsulateData(0xa3, getFormatDateByteArray(currentDate));
    }

    //获取版本信息
    public byte[] getVersionInfo() {
        return encapsulateData(0xa4, new byte[2]);
    }

    //恢复出厂设置
    public byte[] restoreFactorySetting(){
        return encapsulateData(0xa5, new byte[2]);
    }

    /**
     * 获取日期信息的字节数组  年、月、日、时、分、秒 各一个字节
     *
     * @param currentDate 需要转换日期对象
     * @return 转换完日期的字节数组
     */
    private byte[] getFormatDateByteArray(Date currentDate) {

        // Calendar uses the default time zone, so the fields sent are local clock time.
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(currentDate);
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss", Locale.CHINA);
        String currentDateString = dfDate.format(currentCalendar.getTime());
        Log.d(TAG, "getFormatDateByteArray: "+currentDateString);
        byte[] dateByteArray = new byte[6];
        //年 月 日 时 分 秒 共6个字节 前缺省设备从2000年后取值，所以像设备校准参数发送的时候需要年份需要减去2000
        dateByteArray[0] = (byte) (currentCalendar.get(Calendar.YEAR) -  2000);
        // Calendar.MONTH counts from 0, hence the +1 so January is sent as 1.
        dateByteArray[1] = (byte) (currentCalendar.get(Calendar.MONTH) + 1);
        dateByteArray[2] = (byte) currentCalendar.get(Calendar.DAY_OF_MONTH);
        dateByteArray[3] = (byte) currentCalendar.get(Calendar.HOUR_OF_DAY);
        dateByteArray[4] = (byte) currentCalendar.get(Calendar.MINUTE);
        dateByteArray[5] = (byte) currentCalendar.get(Calendar.SECOND);

        return dateByteArray;
    }

    /**
     * 封装数据（增加帧头、长度....等等）
     *
     * @param cmdId      指令码
     * @param contentArr 数据填充的数组
     * @return 封装后的数组（最终可用）
     */
    private byte[] encapsulateData(int cmdId, byte[] contentArr) {
        // The frame is 2 header bytes, the command, 2 length bytes, the payload, the checksum and
        // the 0x55 tail, which is 7 bytes around the payload.
        int encapsulateDataLength = 7 + contentArr.length;

        byte[] finalByte = new byte[encapsulateDataLength];
        finalByte[0] = (byte) 0xAA;
        finalByte[1] = (byte) 0xAA;
        finalByte[2] = (byte) cmdId;
        // The length is the payload size, high byte first; a 6-byte payload gives 0x00 0x06.
        finalByte[3] = (byte) ((contentArr.length >> 8) & 0xff);
        finalByte[4] = (byte) (contentArr.length & 0xff);
        System.arraycopy(contentArr, 0, finalByte, 5, contentArr.length);
        // The checksum runs before the tail is written, but both trailing slots are left out of
        // the sum anyway.
        finalByte[encapsulateDataLength - 2] = checksumAlgorithm(finalByte);
        finalByte[encapsulateDataLength - 1] = (byte) 0x55;

        Log.d(TAG, "encapsulateDataLength: " + encapsulateDataLength + "  ---  " + CommonUtil.bytesToHexString(finalByte));


        return finalByte;
    }


    /**
     * 校验和算法：除最后两个字节外所有字节求和，取低8位
     *
     * @param sourceArr 目的数组
     * @return 校验值
     */
    public static byte checksumAlgorithm(byte[] sourceArr) {
        int cs = 0;
        // Bytes are summed as signed values, yet the byte cast keeps only the low 8 bits, which
        // matches an unsigned sum; e.g. AA AA A2 00 01 01 sums to 504 and is sent as 0xF8.
        for (int i = 0; i < sourceArr.length - 2; i++) {
            cs += sourceArr[i];
        }
        return (byte) cs;
    }

}
