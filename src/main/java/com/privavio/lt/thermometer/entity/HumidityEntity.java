/*
 * Holds one temperature and humidity reading with the time it was taken; the fragment plots its
 * humidity against that time's hour.
 */
package com.privavio.lt.thermometer.entity;

import java.util.Date;

/**
 * @Description 湿度和温度实体类
 */
public class HumidityEntity {
    public float temperature;// 温度
    public float humidity;// 湿度
    public Date date;// 当前数据产生的时间

    public HumidityEntity(float temperature, float humidity, Date date) {
        this.temperature = temperature;
        this.humidity = humidity;
        this.date = date;
    }
}
