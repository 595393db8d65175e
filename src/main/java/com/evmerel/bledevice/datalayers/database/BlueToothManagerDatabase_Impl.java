package com.evmerel.bledevice.datalayers.database;

import L.g_2;
import L.h_2;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import com.evmerel.bledevice.datalayers.daoInterface.BluetoothDeviceDao;
import com.evmerel.bledevice.datalayers.daoInterface.BluetoothDeviceDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Schema version 1 with a single table, blocked_bluetooth_device.
 */
public final class BlueToothManagerDatabase_Impl extends BlueToothManagerDatabase {
    private volatile BluetoothDeviceDao _bluetoothDeviceDao;

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        g_2 writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            writableDatabase.w("DELETE FROM `blocked_bluetooth_device`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // These run after endTransaction because SQLite rejects VACUUM inside an open
            // transaction. VACUUM is skipped when d0() returns true.
            writableDatabase.N("PRAGMA wal_checkpoint(FULL)").close();
            if (!writableDatabase.d0()) {
                writableDatabase.w("VACUUM");
            }
        }
    }

    @Override
    public BluetoothDeviceDao getBlueToothDeviceDao() {
        // Double-checked locking. The volatile field lets other threads see the finished DAO, and
        // the lock ensures only one instance is built per database.
        BluetoothDeviceDao blueToothDeviceDao;
        if (this._bluetoothDeviceDao != null) {
            return this._bluetoothDeviceDao;
        }
        synchronized (this) {
            if (this._bluetoothDeviceDao == null) {
                this._bluetoothDeviceDao = new BluetoothDeviceDao_Impl(this);
            }
            blueToothDeviceDao = this._bluetoothDeviceDao;
        }
        return blueToothDeviceDao;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // blocked_bluetooth_device is the only table tracked for invalidation; the empty maps mean
        // there are no shadow tables or views.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "blocked_bluetooth_device");
    }

    @Override
    protected h_2 createOpenHelper(DatabaseConfiguration configuration) {
        // The first hash must equal the identity_hash written by createAllTables. Room compares
        // the two when opening an existing file.
        return configuration.sqliteOpenHelperFactory.a(h_2.b_2.a(configuration.context).d(configuration.name).c(new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(g_2 db) {
                // This definition must match onValidateSchema column for column, or opening an
                // existing database fails validation.
                db.w("CREATE TABLE IF NOT EXISTS `blocked_bluetooth_device` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `deviceMacId` TEXT NOT NULL)");
                db.w("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps room_master_table at one row with a fixed id, even if
                // creation runs again.
                db.w("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '749b7b4dd5f4f03f1088bfd4cc47ff2b')");
            }

            @Override
            public void dropAllTables(g_2 db) {
                db.w("DROP TABLE IF EXISTS `blocked_bluetooth_device`");
                if (BlueToothManagerDatabase_Impl.this.mCallbacks != null) {
                    int size = BlueToothManagerDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        BlueToothManagerDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(g_2 db) {
                if (BlueToothManagerDatabase_Impl.this.mCallbacks != null) {
                    int size = BlueToothManagerDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        BlueToothManagerDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(g_2 db) {
                // The database reference and invalidation tracker are set up before user callbacks
                // run, so their onOpen sees a ready database.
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
            public void onPostMigrate(g_2 db) {
            }

            @Override
            public void onPreMigrate(g_2 db) {
                J.b_2.a(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(g_2 db) {
                HashMap<String, J.e_2.a_2> hashMap = new HashMap<>(2);
                // These expectations mirror the CREATE TABLE statement: id INTEGER as the key
                // column, deviceMacId TEXT marked not null.
                hashMap.put("id", new J.e_2.a_2("id", "INTEGER", false, 1, null, 1));
                hashMap.put("deviceMacId", new J.e_2.a_2("deviceMacId", "TEXT", true, 0, null, 1));
                J.e_2 expected = new J.e_2("blocked_bluetooth_device", hashMap, new HashSet<J.e_2.c_2>(0), new HashSet<J.e_2.e_3>(0));
                J.e_2 existing = J.e_2.a(db, "blocked_bluetooth_device");
                // A mismatch does not throw here. It returns false with a message listing the
                // expected and found table.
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
        }, "749b7b4dd5f4f03f1088bfd4cc47ff2b", "be6ff230018e5b32442d395d8ec1601d")).b());
    }

    @Override
    public List<I.b_2> getAutoMigrations(Map<Class<? extends I.a_2>, I.a_2> map) {
        // There are no auto-migrations, so an empty list is returned.
        return Arrays.asList(new I.b_2[0]);
    }

    @Override
    public Set<Class<? extends I.a_2>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        hashMap.put(BluetoothDeviceDao.class, BluetoothDeviceDao_Impl.getRequiredConverters());
        return hashMap;
    }
}
