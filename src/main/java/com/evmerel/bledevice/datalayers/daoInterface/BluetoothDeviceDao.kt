/*
 * Room access to the blocked-device table: inserting a model records a MAC and deleting by MAC
 * removes it.
 */
package com.evmerel.bledevice.datalayers.daoInterface

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evmerel.bledevice.datalayers.models.BlueToothDeviceModel

@Dao
interface BluetoothDeviceDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun blockDevice(model: BlueToothDeviceModel)

    @Query("Select * from  bluetoothDevice")
    fun getAllBlockDevice(): List<BlueToothDeviceModel>

    /**
     * Removes every row with this MAC, so repeated entries all go together.
     */
    @Query("Delete FROM bluetoothDevice WHERE device_mac_id= :deviceMacId")
    fun unblockDevice(deviceMacId: String)

}
