/*
 * Turns four Bluetooth broadcasts into helper calls. A connection unpairs blocked devices and
 * stops the timer, and a disconnection starts it. A completed bond unpairs again, and the adapter
 * turning off stops the service.
 */
package receivers

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import interfaces.BluetoothManageHelper

/**
 * Hands the service's system broadcasts to the helper it is attached to.
 */
class BluetoothReceiver : BroadcastReceiver() {
    /**
     * Null until attach, so broadcasts that arrive before then are ignored.
     */
    private var helper: BluetoothManageHelper? = null

    fun attach(helper: BluetoothManageHelper) {
        this.helper = helper
    }

    override fun onReceive(context: Context, intent: Intent) {
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        when (intent.action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                // The device check runs before the timer stops, and a missing device still stops
                // the timer.
                device?.let { helper?.unpairBlockedDevices(it) }
                helper?.stopTimer()
            }
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> helper?.startTimer()
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                // A missing state reads as ERROR, which is ignored. Bonding and unbonding are
                // ignored too.
                val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                if (state == BluetoothDevice.BOND_BONDED) device?.let { helper?.unpairBlockedDevices(it) }
            }
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                if (state == BluetoothAdapter.STATE_OFF) helper?.stopService()
            }
        }
    }
}
