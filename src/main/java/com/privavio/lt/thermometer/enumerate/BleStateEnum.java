package com.privavio.lt.thermometer.enumerate;

/**
 * @Description 蓝牙连接状态枚举
 */
public enum BleStateEnum {

    /**
     * Constants are declared in connection order. Reordering them changes their ordinal() values.
     */
    DISCONNECT,// 断开连接
    START_CONNECT,// 开始连接
    CONNECT_SUCCESS// 连接成功
}
