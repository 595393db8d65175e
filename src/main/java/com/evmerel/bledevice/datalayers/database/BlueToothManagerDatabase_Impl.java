/*
 * Supplies the Room database for the blocked Bluetooth device table. It creates the DAO on first
 * request and builds the SQLite open helper. At schema version 1, the helper's delegate creates,
 * validates and drops that single table, and it passes create, open and destructive-migration
 * events on to any registered callbacks. The invalidation tracker watches only that table, so
 * observers are told when rows change. clearAllTables deletes all rows in a transaction and then
 * compacts the file.
 */
package com.evmerel.bledevice.datalayers.database;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import com.evmerel.bledevice.datalayers.daoInterface.BluetoothDeviceDao;
import com.evmerel.bledevice.datalayers.daoInterface.BluetoothDeviceDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BlueToothManagerDatabase_Impl extends BlueToothManagerDatabase {
    /**
     * This field is volatile so that the double-checked locking in getBlueToothDeviceDao only ever
     * returns a fully built DAO to other threads.
     */
    private volatile BluetoothDeviceDao _bluetoothDeviceDao;

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, because the delete and VACUUM below block.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            writableDatabase.execSQL("DELETE FROM `blocked_bluetooth_device`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // These run after endTransaction because SQLite rejects VACUUM inside an open
            // transaction. VACUUM is skipped when inTransaction() returns true.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override
    public BluetoothDeviceDao getBlueToothDeviceDao() {
        BluetoothDeviceDao blueToothDeviceDao;
        // Fast path: once the DAO exists, it is returned without taking the lock.
        if (this._bluetoothDeviceDao != null) {
            return this._bluetoothDeviceDao;
        }
        synchronized (this) {
            // The second check inside the lock means that when two threads race past the first
            // check, only one DAO is created.
            if (this._bluetoothDeviceDao == null) {
                this._bluetoothDeviceDao = new BluetoothDeviceDao_Impl(this);
            }
            blueToothDeviceDao = this._bluetoothDeviceDao;
        }
        return blueToothDeviceDao;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The empty maps mean there are no shadow tables and no views. Only
        // blocked_bluetooth_device is tracked for changes.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "blocked_bluetooth_device");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(1) sets schema version 1. The two strings passed after the delegate are
        // identity hashes that RoomOpenHelper checks against the row stored in room_master_table.
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // id may be NULL on insert so that AUTOINCREMENT can assign it. deviceMacId must
                // not be NULL.
                db.execSQL("CREATE TABLE IF NOT EXISTS `blocked_bluetooth_device` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `deviceMacId` TEXT NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // OR REPLACE on the fixed key 42 keeps exactly one row. That row holds the same
                // hash that is passed to RoomOpenHelper below.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '749b7b4dd5f4f03f1088bfd4cc47ff2b')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `blocked_bluetooth_device`");
                // mCallbacks is null when no callbacks were registered. The list size is read once
                // before the loop.
                if (BlueToothManagerDatabase_Impl.this.mCallbacks != null) {
                    int size = BlueToothManagerDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        // Each callback is told after the table is dropped that the data was
                        // destroyed.
                        BlueToothManagerDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (BlueToothManagerDatabase_Impl.this.mCallbacks != null) {
                    int size = BlueToothManagerDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        BlueToothManagerDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is set first, so the invalidation tracker and the callbacks already
                // see the open database.
                BlueToothManagerDatabase_Impl.this.mDatabase = db;
                BlueToothManagerDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (BlueToothManagerDatabase_Impl.this.mCallbacks != null) {
                    int size = BlueToothManagerDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        BlueToothManagerDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Room's own FTS sync triggers are dropped before any migration runs.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                HashMap<String, TableInfo.Column> columns = new HashMap<>(2);
                // The Column arguments are: name, type, not-null flag, position in the primary key
                // (0 means not part of the key), and default. Here id is nullable and key position
                // 1, while deviceMacId is NOT NULL and not part of the key.
                columns.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
                columns.put("deviceMacId", new TableInfo.Column("deviceMacId", "TEXT", true, 0, null, 1));
                TableInfo expected = new TableInfo("blocked_bluetooth_device", columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                // Reads the table's real columns, foreign keys and indices from the open database
                // so they can be compared with the expected shape.
                TableInfo existing = TableInfo.read(db, "blocked_bluetooth_device");
                // TableInfo equality compares columns, foreign keys and indices. Any difference
                // gives a failed result, and its message lists both the expected and the found
                // shape.
                if (expected.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                StringBuilder sb = new StringBuilder();
                sb.append("blocked_bluetooth_device(com.evmerel.bledevice.datalayers.models.BlueToothDeviceModel).\n Expected:\n");
                sb.append(expected);
                sb.append("\n Found:\n");
                sb.append(existing);
                return new RoomOpenHelper.ValidationResult(false, sb.toString());
            }
        }, "749b7b4dd5f4f03f1088bfd4cc47ff2b", "be6ff230018e5b32442d395d8ec1601d")).build());
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        // No automatic migrations are declared, so the list is empty.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> converters = new HashMap<>();
        // Links the DAO class to its converter list, which is empty.
        converters.put(BluetoothDeviceDao.class, BluetoothDeviceDao_Impl.getRequiredConverters());
        return converters;
    }
}
