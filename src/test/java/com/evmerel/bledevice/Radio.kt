/*
 * Shared test helpers built around Robolectric's shadow Bluetooth adapter. They reset the app's
 * singletons, create shadow devices, seed and read the block list, send the system broadcasts the
 * screens listen for, drive the main looper, and read what a RecyclerView shows. Every sending
 * helper idles the main looper afterwards, so receivers have already run when the test asserts.
 */
package com.evmerel.bledevice

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.common.module.storage.AppPref
import com.evmerel.bledevice.datalayers.database.BlueToothManagerDatabase
import com.evmerel.bledevice.datalayers.models.BlueToothDeviceModel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Test helpers: Robolectric's shadow adapter and devices, and the system's broadcasts.
 */
object Radio {
    /**
     * These are getters rather than stored values, so each test sees the application Robolectric
     * created for it.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter
        get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** Every test starts here: the app's singletons (database, preferences) are made anew for its app. */
    fun start(enabled: Boolean = true) {
        // Reflection clears the cached database and preference instances, which would otherwise
        // keep the previous test's application and data. The preferences are then initialized
        // again against the current app.
        for ((owner, field) in listOf(BlueToothManagerDatabase::class.java to "instanceDatabase", AppPref::class.java to "instance")) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        AppPref.initialize(app)
        shadowOf(adapter).setEnabled(enabled)
    }

    /**
     * Configures the shadow of the adapter's remote device for this address with the given name,
     * major class and bond state. The default bond state is BOND_NONE.
     */
    fun device(address: String, name: String?, majorClass: Int, bond: Int = BluetoothDevice.BOND_NONE): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        // The BluetoothClass is built by reading it back from a parcel that holds only the class
        // int. setDataPosition(0) rewinds the parcel so reading starts at that int.
        val parcel = Parcel.obtain()
        parcel.writeInt(majorClass)
        parcel.setDataPosition(0)
        shadowOf(device).setName(name)
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
        shadowOf(device).setBondState(bond)
        parcel.recycle()
        return device
    }

    fun block(address: String) =
        BlueToothManagerDatabase.getDatabase(app).getBlueToothDeviceDao().blockDevice(BlueToothDeviceModel(deviceMacId = address))

    fun blocked(): List<String> =
        BlueToothManagerDatabase.getDatabase(app).getBlueToothDeviceDao().getAllBlockDevice().map { it.deviceMacId }

    fun send(intent: Intent) {
        app.sendBroadcast(intent)
        idle()
    }

    /**
     * The RSSI extra is added only when a value is given. Otherwise the receiver sees no RSSI
     * extra.
     */
    fun found(device: BluetoothDevice, rssi: Short? = null) = send(
        Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .apply { rssi?.let { putExtra(BluetoothDevice.EXTRA_RSSI, it) } }
    )

    fun discovery(action: String) = send(Intent(action))

    fun bondChanged(device: BluetoothDevice, state: Int) = send(
        Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
    )

    /**
     * idleFor advances the clock and runs the tasks that fall due within that time. idle then runs
     * whatever is due now.
     */
    fun idle(millis: Long = 0) {
        if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits up to two seconds for work the app hands to a background dispatcher. */
    fun waitFor(condition: () -> Boolean): Boolean {
        // A hundred rounds with a 20 ms sleep give about two seconds. The looper is idled before
        // each check so that main-thread work posted by the background task is applied first.
        repeat(100) {
            idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The rows a RecyclerView shows, each as its visible texts joined by " | ". */
    fun rows(list: RecyclerView): List<String> {
        // Measuring and laying out at a fixed 1080 by 4000 px makes the RecyclerView bind its
        // children before they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" | ") }
    }

    /**
     * Invisible views and their subtrees contribute nothing, so text a row hides is left out.
     * Buttons count as text views.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
