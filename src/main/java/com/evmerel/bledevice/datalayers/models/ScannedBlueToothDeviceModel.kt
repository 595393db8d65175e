/*
 * Scanned device entry, unblocked and unpaired by default, with an optional pairing mode.
 */
package com.evmerel.bledevice.datalayers.models

import android.bluetooth.BluetoothDevice

data class ScannedBlueToothDeviceModel(
    var bluetoothDevice: BluetoothDevice?,
    var isBlocked: Boolean = false,
    var isPaired: Boolean = false,
    var pairingMode: String? = null,
)
