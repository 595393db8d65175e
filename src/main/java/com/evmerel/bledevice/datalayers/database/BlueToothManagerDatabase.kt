package com.evmerel.bledevice.datalayers.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.evmerel.bledevice.datalayers.daoInterface.BluetoothDeviceDao
import com.evmerel.bledevice.datalayers.models.BlueToothDeviceModel

@Database(entities = [BlueToothDeviceModel::class], version = 1)
abstract class BlueToothManagerDatabase : RoomDatabase() {
    abstract fun getBlueToothDeviceDao(): BluetoothDeviceDao

    companion object {
        /**
         * Built on first use and then shared by all callers.
         */
        @Volatile
        private var instanceDatabase: BlueToothManagerDatabase? = null

        fun getDatabase(context: Context): BlueToothManagerDatabase {
            if (instanceDatabase == null) synchronized(this) {
                // Uses the application context so the shared instance never keeps an Activity
                // alive. Checked again under the lock, so only one caller builds it.
                if (instanceDatabase == null) instanceDatabase = Room.databaseBuilder(
                    context.applicationContext,
                    BlueToothManagerDatabase::class.java,
                    "bluetooth_manager"
                ).allowMainThreadQueries().build()
            }
            // Non-null here because the block above assigns it whenever it was null.
            return instanceDatabase!!
        }
    }
}
