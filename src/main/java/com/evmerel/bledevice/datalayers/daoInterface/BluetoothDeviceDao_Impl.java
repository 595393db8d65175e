package com.evmerel.bledevice.datalayers.daoInterface;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.evmerel.bledevice.datalayers.models.BlueToothDeviceModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each write method runs in its own transaction, and each read closes its cursor before returning.
 */
public final class BluetoothDeviceDao_Impl implements BluetoothDeviceDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<BlueToothDeviceModel> __insertionAdapterOfBlueToothDeviceModel;
    private final SharedSQLiteStatement __preparedStmtOfUnblockDevice;

    public BluetoothDeviceDao_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfBlueToothDeviceModel = new EntityInsertionAdapter<BlueToothDeviceModel>(roomDatabase) {
            @Override
            public String createQuery() {
                // OR REPLACE, as the DAO declares: an insert with an id that already exists
                // replaces that row.
                return "INSERT OR REPLACE INTO `blocked_bluetooth_device` (`id`,`deviceMacId`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, BlueToothDeviceModel entity) {
                // Parameter indexes 1 and 2 follow the column order in the INSERT above.
                if (entity.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, entity.getId().intValue());
                }
                if (entity.getDeviceMacId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getDeviceMacId());
                }
            }
        };
        this.__preparedStmtOfUnblockDevice = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // deviceMacId has no unique constraint, so the same MAC can be stored more than
                // once; this deletes every matching row.
                return "DELETE FROM blocked_bluetooth_device WHERE deviceMacId = ?";
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // com.evmerel.bledevice.datalayers.daoInterface.BluetoothDeviceDao
    public void blockDevice(BlueToothDeviceModel blockedDevice) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfBlueToothDeviceModel.insert(blockedDevice);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override // com.evmerel.bledevice.datalayers.daoInterface.BluetoothDeviceDao
    public List<BlueToothDeviceModel> getAllBlockDevice() {
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM blocked_bluetooth_device", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            int idColumn = CursorUtil.getColumnIndexOrThrow(query, "id");
            int deviceMacIdColumn = CursorUtil.getColumnIndexOrThrow(query, "deviceMacId");
            // The list is sized from the cursor count. An empty table gives an empty list, never
            // null.
            ArrayList<BlueToothDeviceModel> arrayList = new ArrayList<>(query.getCount());
            while (query.moveToNext()) {
                arrayList.add(new BlueToothDeviceModel(query.isNull(idColumn) ? null : Integer.valueOf(query.getInt(idColumn)), query.isNull(deviceMacIdColumn) ? null : query.getString(deviceMacIdColumn)));
            }
            return arrayList;
        } finally {
            // Both run even if reading a row throws. The query object must not be touched after
            // release.
            query.close();
            acquire.release();
        }
    }

    @Override // com.evmerel.bledevice.datalayers.daoInterface.BluetoothDeviceDao
    public void unblockDevice(String deviceMacId) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement acquire = this.__preparedStmtOfUnblockDevice.acquire();
        if (deviceMacId == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, deviceMacId);
        }
        this.__db.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // Released in finally so the shared statement is handed back even when the delete
            // throws.
            this.__preparedStmtOfUnblockDevice.release(acquire);
        }
    }
}
