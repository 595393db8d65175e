/*
 * Holds shared top-level values: request codes, intent extra keys, storage paths, and the screen
 * size cache. The var entries are mutable globals: loadScreenSize fills screenWidth and
 * screenHeight, and the dialog helpers read screenWidth.
 */
package app.ui.util

import android.Manifest
import android.os.Environment
import java.io.File

val requestCodePermissions: Int = 9
/**
 * The scan period is 15000 ms, which is 15 seconds.
 */
val scanPeriodMillis: Long = 15000
var launchedFromNotifKey: String = "launchedFromNotif"

val extraPassDeviceObject: String = "PASS_DEVICE_OBJECT"
val extraPassDeviceBlockState: String = "PASS_DEVICE_BLOCK_STATE"

val extraArrayList: String = "ARRAYLIST"
val extraBundle: String = "BUNDLE"
val extraListChange: String = "LIST_CHANGE"
val extraArrayListChange: String = "ARRAYLIST_CHANGE"
val extraDeviceName: String = "DEVICE_NAME"
val extraDeviceAddress: String = "DEVICE_ADDRESS"
val extraDeviceType: String = "DEVICE_TYPE"
val extraIsFromBleDevice: String = "IS_FROM_BLE_DEVICE"
val extraDeviceBondState: String = "DEVICE_BOND_STATE"
val extraDeviceBlockState: String = "DEVICE_BLOCK_STATE"

val extraTimeInterval: String = "TIME_INTERVAL"
val extraTimeForBluetoothOff: String = "TIME_FOR_BLUETOOTH_OFF"

/**
 * The paths are built once, when the file's values are first loaded, from the external storage
 * root. Because they are vars, they keep any later reassignment.
 */
var appDirectory = (Environment.getExternalStorageDirectory()
    .toString() + File.separator + "Photo Blender")
var imagesDirectory = appDirectory + File.separator + "Photo Blender Images"
var tempDirectory = appDirectory + File.separator + ".temp"

/**
 * Both stay 0 until loadScreenSize runs. Dialog widths are computed from screenWidth.
 */
var screenWidth = 0
var screenHeight = 0

var adNetworkName = "AdMob"

/**
 * These codes, requestCodePermissions and the other request codes below are all distinct, so
 * results can be told apart by code.
 */
val requestCodeLocation = 0x10
val requestCodeBluetooth = 0x0a
val requestCodeScan = 0x0b
val requestCodeNotification = 0x0c
val bluetoothPermissions: Array<String> = arrayOf(
    Manifest.permission.BLUETOOTH_CONNECT,
)

val requestCodeAlarm = 0x0d
val requestCodeStorage = 0x0e
val requestCodeCamera = 0x0f
