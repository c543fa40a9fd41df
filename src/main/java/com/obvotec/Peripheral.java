/*
 * Wraps a BluetoothDevice as the peripheral that MessageHandler instances hold.
 */
package com.obvotec;

import android.bluetooth.BluetoothDevice;

public class Peripheral {
    private static final String TAG = "Peripheral";
// 外设：指的是蓝牙设备
    private BluetoothDevice device;//指外设
}
