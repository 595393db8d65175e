/*
 * Room entity storing one device MAC address per auto-numbered row.
 */
package com.evmerel.bledevice.datalayers.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bluetoothDevice")
data class BlueToothDeviceModel(
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null,
    @ColumnInfo(name = "device_mac_id")
    var deviceMacId: String
) {
    /**
     * The no-argument form sets a null id and an empty MAC.
     */
    constructor() : this(null, "")
}
