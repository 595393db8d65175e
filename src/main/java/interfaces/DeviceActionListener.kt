/*
 * Both methods get the bound model and the position the row was bound at.
 */
package interfaces

import com.evmerel.bledevice.datalayers.models.ScannedBlueToothDeviceModel

/**
 * Row events of DeviceListAdapter: a row click, and its remove button or placeholder text.
 */
interface DeviceActionListener {
    fun onDeviceClick(device: ScannedBlueToothDeviceModel, position: Int)
    fun onDeviceAction(device: ScannedBlueToothDeviceModel, position: Int)
}
