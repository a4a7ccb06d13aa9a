/*
 * Two static helpers: one asks the system LocationManager whether GPS or network location is
 * enabled, and the other turns a byte array into an upper-case hex string through the BLE
 * library's HexUtil.
 */
package com.privavio.lt.thermometer.utils;

import android.content.Context;
import android.location.LocationManager;

import com.clj.fastble.utils.HexUtil;

import java.util.Locale;

/**
 * 通用工具类
 */
public class CommonUtil {

    /**
     * 定位服务是否开启（GPS 或网络定位任一开启即可）
     */
    public static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * 字节数组转十六进制字符串，例如 {0xAA, 0x01} 得到 "AA01"
     */
    public static String bytesToHexString(byte[] bytes) {
        // Upper-casing with Locale.ROOT gives the same A to F letters whatever language the device
        // is set to.
        return HexUtil.formatHexString(bytes, false).toUpperCase(Locale.ROOT);
    }
}
