/*
 * Formats chart values as a percent using the float's default text, e.g. 45.5 becomes "45.5%".
 */
package com.privavio.lt.thermometer.utils;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * 湿度格式化
 */

public class HumidityFormatter extends ValueFormatter {

    @Override
    public String getFormattedValue(float value) {

        return String.format("%s%%", value);
    }

}
