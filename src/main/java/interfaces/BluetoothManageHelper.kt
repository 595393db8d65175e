/*
 * BluetoothReceiver calls these from onReceive, and calls none of them before attach.
 */
package interfaces

import android.bluetooth.BluetoothDevice

/**
 * What BluetoothReceiver asks of the service that registered it.
 */
interface BluetoothManageHelper {
    fun unpairBlockedDevices(device: BluetoothDevice)
    fun startTimer()
    fun stopTimer()
    fun stopService()
}
