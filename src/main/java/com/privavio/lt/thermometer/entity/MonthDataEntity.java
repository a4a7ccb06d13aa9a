/*
 * Holds the lowest and highest temperature and humidity for one date; the humidity fragment plots
 * each record's humidity pair as two lines, labelled by the record's day of month.
 */
package com.privavio.lt.thermometer.entity;

import java.util.Date;

public class MonthDataEntity {
    public float temperatureMin;// 最低温度
    public float temperatureMax;// 最高温度
    public float humidityMin;// 最低湿度
    public float humidityMax;// 最高湿度
    public Date date;// 当前数据产生的时间

    public MonthDataEntity(float temperatureMin, float temperatureMax, float humidityMin, float humidityMax, Date date) {
        this.temperatureMin = temperatureMin;
        this.temperatureMax = temperatureMax;
        this.humidityMin = humidityMin;
        this.humidityMax = humidityMax;
        this.date = date;
    }
}
