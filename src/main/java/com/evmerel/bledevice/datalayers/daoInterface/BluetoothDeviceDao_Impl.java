/*
 * Stores, lists and removes blocked Bluetooth device rows in a Room database, one row per id and
 * MAC string. The constructor builds one insertion adapter and one shared delete statement, and
 * the three DAO methods reuse them on every call. The two write paths bind their values and then
 * run the SQL inside a database transaction. All three methods first assert that no suspending
 * transaction is open on the database.
 */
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

public final class BluetoothDeviceDao_Impl implements BluetoothDeviceDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<BlueToothDeviceModel> __insertionAdapterOfBlueToothDeviceModel;
    /**
     * The one delete statement is shared across calls, so unblockDevice must acquire it and then
     * release it after every use.
     */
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
                // A null id binds NULL. With the table's `INTEGER PRIMARY KEY AUTOINCREMENT` id,
                // SQLite then assigns a new id, so a model without an id always gets a new row.
                if (entity.getId() == null) {
                    statement.bindNull(1);
                } else {
                    // The Integer is narrowed with intValue and then widened again by bindLong, so
                    // an id of 5 binds as 5L.
                    statement.bindLong(1, entity.getId().intValue());
                }
                // The table declares deviceMacId NOT NULL with no default, so SQLite aborts an
                // insert that binds NULL here.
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
                return "DELETE FROM blocked_bluetooth_device WHERE deviceMacId = ?";
            }
        };
    }

    /**
     * The DAO needs no type converters. The database's getRequiredTypeConverters reports this
     * empty list.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // com.evmerel.bledevice.datalayers.daoInterface.BluetoothDeviceDao
    public void blockDevice(BlueToothDeviceModel blockedDevice) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        // endTransaction in the finally block commits only if setTransactionSuccessful was
        // reached. If insert throws, the row is rolled back.
        try {
            this.__insertionAdapterOfBlueToothDeviceModel.insert(blockedDevice);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override // com.evmerel.bledevice.datalayers.daoInterface.BluetoothDeviceDao
    public List<BlueToothDeviceModel> getAllBlockDevice() {
        // The query takes no bind arguments. It is taken from Room's pool and must be released,
        // which the finally block below does.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM blocked_bluetooth_device", 0);
        this.__db.assertNotSuspendingTransaction();
        // false means the cursor is not copied, and null means no cancellation signal is used.
        Cursor cursor = DBUtil.query(this.__db, statement, false, null);
        try {
            // Columns are looked up by name, so the order of columns from SELECT * does not
            // matter. A missing column throws.
            int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int deviceMacIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "deviceMacId");
            // The list is sized from the row count. An empty table gives an empty list, never
            // null.
            ArrayList<BlueToothDeviceModel> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // The isNull checks keep SQL NULL as Java null instead of letting getInt turn it
                // into 0.
                result.add(new BlueToothDeviceModel(cursor.isNull(idColumn) ? null : Integer.valueOf(cursor.getInt(idColumn)), cursor.isNull(deviceMacIdColumn) ? null : cursor.getString(deviceMacIdColumn)));
            }
            return result;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override // com.evmerel.bledevice.datalayers.daoInterface.BluetoothDeviceDao
    public void unblockDevice(String deviceMacId) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.__preparedStmtOfUnblockDevice.acquire();
        // A null argument binds NULL, and `deviceMacId = NULL` is never true in SQL, so that call
        // deletes nothing.
        if (deviceMacId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, deviceMacId);
        }
        this.__db.beginTransaction();
        try {
            // Deletes every row with this MAC, which can be more than one. The count of deleted
            // rows is discarded.
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // Released in finally, so the shared statement is handed back even when the delete
            // throws.
            this.__preparedStmtOfUnblockDevice.release(statement);
        }
    }
}
