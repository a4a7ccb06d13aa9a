/*
 * Formats temperature values: with Resource.isC set, the value prints as is with ℃; otherwise it
 * is converted from Celsius, e.g. 25 becomes "77.0℉".
 */
package com.privavio.lt.thermometer.utils;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.privavio.lt.thermometer.analysis.Resource;

import java.util.Locale;

/**
 * 温度格式化
 */

public class TemperatureFormatter extends ValueFormatter {

    @Override
    public String getFormattedValue(float value) {

        if (Resource.isC) {
            return String.format("%s℃", value);
        } else {
            return String.format(Locale.CHINA, "%.1f℉", value * 1.8 + 32);
        }
    }

}
