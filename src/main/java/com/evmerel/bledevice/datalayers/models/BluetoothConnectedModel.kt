/*
 * Pairs a possibly null Bluetooth device with its connection flag and optional mode.
 */
package com.evmerel.bledevice.datalayers.models

import android.bluetooth.BluetoothDevice

data class BluetoothConnectedModel(

    val device: BluetoothDevice?,
    var isConnected: Boolean,
    var connectingMode: String? = null,
)
