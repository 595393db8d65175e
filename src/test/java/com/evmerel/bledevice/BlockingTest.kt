/*
 * Robolectric tests of blocking from end to end: the skimmer scan and its filtering, blocking and
 * starting the service with the stored interval, unblocking from the blocked list, and the
 * service's own behaviour. Each test starts with Radio.start. Time moves with idle, discovery with
 * found, broadcasts with send, and stored blocks with block and blocked. Rows are compared as
 * name, address and button text joined by bars.
 */
package com.evmerel.bledevice

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass.Device.Major
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.util.extraTimeForBluetoothOff
import app.ui.util.extraTimeInterval
import app.ui.util.getRequiredPermissions
import com.common.module.storage.AppPref
import com.evmerel.bledevice.Radio.adapter
import com.evmerel.bledevice.Radio.app
import com.evmerel.bledevice.Radio.block
import com.evmerel.bledevice.Radio.blocked
import com.evmerel.bledevice.Radio.device
import com.evmerel.bledevice.Radio.found
import com.evmerel.bledevice.Radio.idle
import com.evmerel.bledevice.Radio.rows
import com.evmerel.bledevice.Radio.send
import com.evmerel.bledevice.activities.BlockSkimmerActivity
import com.evmerel.bledevice.activities.BlockedDeviceActivity
import com.evmerel.bledevice.activities.SplashActivity
import com.evmerel.bledevice.datalayers.database.BlueToothManagerDatabase
import com.evmerel.bledevice.datalayers.models.BlueToothDeviceModel
import com.evmerel.bledevice.services.BlueToothManageService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BlockingTest {
    /**
     * commit writes synchronously, so the screen built next reads the new index.
     */
    private fun storeInterval(index: Int) =
        AppPref.getInstance().sharedPreferences.edit().putInt(extraTimeForBluetoothOff, index).commit()

    @Test
    fun blockSkimmersListsUncategorizedDevicesAndBlockingStartsTheService() {
        Radio.start()
        // Grants everything the app asks for, so the service can start once a device is blocked.
        shadowOf(app).grantPermissions(*getRequiredPermissions())
        block("00:00:00:00:00:09")
        // Index 1 is expected below to start the service with 10 minutes, which is 600000 ms.
        storeInterval(1)
        val controller = Robolectric.buildActivity(BlockSkimmerActivity::class.java).setup()
        val skimmer = controller.get()
        // Advances time so the scan has started before the first device is reported.
        idle(400)
        assertTrue(adapter.isDiscovering)
        found(device("00:00:00:00:00:01", "Skimmer", Major.UNCATEGORIZED))
        // A second report of the same address must not add a row.
        found(device("00:00:00:00:00:01", "Skimmer", Major.UNCATEGORIZED))
        found(device("00:00:00:00:00:02", "Phone", Major.PHONE))
        // The phone-class device and the already blocked address are both left out, which leaves
        // one row.
        found(device("00:00:00:00:00:09", "Blocked", Major.UNCATEGORIZED))
        val list = skimmer.findViewById<RecyclerView>(R.id.deviceList)
        assertEquals(listOf("Skimmer | 00:00:00:00:00:01 | Block"), rows(list))

        // Tapping the Block placeholder blocks that device.
        list.getChildAt(0).findViewById<View>(R.id.placeholder).performClick()
        // The earlier block stays first, and the new address is appended after it.
        assertEquals(listOf("00:00:00:00:00:09", "00:00:00:00:00:01"), blocked())
        // A blocked device leaves the scan list at once.
        assertEquals(emptyList<String>(), rows(list))
        val service = shadowOf(app).nextStartedService
        assertEquals(BlueToothManageService::class.java.name, service.component?.className)
        assertEquals(10 * 60000, service.getIntExtra(extraTimeInterval, 0))

        // Each resume scans again, and the toolbar action opens the blocked list.
        found(device("00:00:00:00:00:03", "Other", Major.UNCATEGORIZED))
        controller.pause().resume()
        idle(400)
        // The device reported before the rescan is not listed after it.
        assertEquals(emptyList<String>(), rows(list))
        skimmer.findViewById<View>(R.id.actionText).performClick()
        assertEquals(BlockedDeviceActivity::class.java.name, shadowOf(skimmer).nextStartedActivity.component?.className)
    }

    @Test
    fun storedIntervalStartsTheServiceOnlyWithTheBluetoothPermission() {
        Radio.start()
        // No permissions are granted here, unlike the first test.
        val skimmer = Robolectric.buildActivity(BlockSkimmerActivity::class.java).setup().get()
        idle(400)
        found(device("00:00:00:00:00:01", "Skimmer", Major.UNCATEGORIZED))
        found(device("00:00:00:00:00:02", "Skimmer 2", Major.UNCATEGORIZED))
        val list = skimmer.findViewById<RecyclerView>(R.id.deviceList)
        // Called only for its effect; the returned rows are not checked.
        rows(list)
        // From API 31 the Bluetooth connect permission is needed: without it the device is blocked but no service starts.
        list.getChildAt(0).findViewById<View>(R.id.placeholder).performClick()
        assertEquals(1, blocked().size)
        assertNull(shadowOf(app).nextStartedService)
        // Granted, with index 0, "Continuously": the service runs with no timer.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Rows are read again, since the first click removed the tapped device.
        rows(list)
        list.getChildAt(0).findViewById<View>(R.id.placeholder).performClick()
        assertEquals(2, blocked().size)
        val service = shadowOf(app).nextStartedService
        assertEquals(BlueToothManageService::class.java.name, service.component?.className)
        // hasExtra tells 0 apart from a missing extra, which getIntExtra alone would also read as
        // 0.
        assertTrue(service.hasExtra(extraTimeInterval))
        assertEquals(0, service.getIntExtra(extraTimeInterval, 0))
    }

    @Test
    fun blockSkimmersWithBluetoothOffShowsTheToast() {
        Radio.start(enabled = false)
        // No devices or permissions are involved; opening the screen is enough to raise the toast.
        Robolectric.buildActivity(BlockSkimmerActivity::class.java).setup()
        assertEquals(app.getString(R.string.bluetooth_off_message), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blockedDevicesUnblockAndStopTheServiceWhenNoneIsLeft() {
        Radio.start()
        // No name is stored, so the rows below show the unknown device text.
        block("00:00:00:00:00:01")
        block("00:00:00:00:00:02")
        // Blocking again under a stored id replaces that row.
        BlueToothManagerDatabase.getDatabase(app).getBlueToothDeviceDao().blockDevice(BlueToothDeviceModel(2, "00:00:00:00:00:02"))
        val screen = Robolectric.buildActivity(BlockedDeviceActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_devices)
        // Still two rows, because the id 2 insert replaced a row instead of adding one.
        assertEquals(listOf("Unknown device | 00:00:00:00:00:01 | Unblock", "Unknown device | 00:00:00:00:00:02 | Unblock"), rows(list))
        list.getChildAt(0).findViewById<View>(R.id.placeholder).performClick()
        // Unblocking the first row removes its address and leaves the second.
        assertEquals(listOf("00:00:00:00:00:02"), blocked())
        assertEquals(listOf("Unknown device | 00:00:00:00:00:02 | Unblock"), rows(list))
        // The service keeps running while a blocked device remains.
        assertNull(shadowOf(app).nextStoppedService)
        list.getChildAt(0).findViewById<View>(R.id.placeholder).performClick()
        // Unblocking the last one stops the service, since no interval is stored here.
        assertEquals(BlueToothManageService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        val empty = screen.findViewById<TextView>(R.id.empty_view)
        // The empty view shows because the list is empty, and its message is the not-found string.
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(app.getString(R.string.blocked_device_not_found), empty.text.toString())
    }

    @Test
    fun blockedDevicesKeepTheServiceWithATimedInterval() {
        Radio.start()
        // With index 3 stored, unblocking the last device leaves the service running.
        storeInterval(3)
        block("00:00:00:00:00:01")
        val screen = Robolectric.buildActivity(BlockedDeviceActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_devices)
        rows(list)
        list.getChildAt(0).findViewById<View>(R.id.placeholder).performClick()
        assertNull(shadowOf(app).nextStoppedService)
    }

    private fun bonded(address: String): BluetoothDevice {
        val device = device(address, "Device", Major.PHONE, BluetoothDevice.BOND_BONDED)
        shadowOf(device).setCreatedBond(true)
        return device
    }

    private fun acl(action: String, device: BluetoothDevice) =
        send(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))

    /**
     * Builds and creates the service, then sends one start with startId 1 and the given interval
     * in extraTimeInterval.
     */
    private fun service(interval: Int) = Robolectric.buildService(
        BlueToothManageService::class.java, Intent(app, BlueToothManageService::class.java).putExtra(extraTimeInterval, interval)
    ).create().startCommand(0, 1).get()

    @Test
    fun serviceUnpairsStoredDevicesAndRunsInTheForeground() {
        Radio.start()
        block("00:00:00:00:00:01")
        val service = service(0)
        // The service runs in the foreground under the notification id the test expects.
        assertEquals(123, shadowOf(service).lastForegroundNotificationId)
        // Tapping the notification opens the splash screen.
        val tap = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, tap.component?.className)

        val stored = bonded("00:00:00:00:00:01")
        val other = bonded("00:00:00:00:00:02")
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, other)
        // The stored address is unpaired on connect, while the other device keeps its bond.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, stored)
        assertEquals(BluetoothDevice.BOND_BONDED, other.bondState)
        assertEquals(BluetoothDevice.BOND_NONE, stored.bondState)
        bonded("00:00:00:00:00:01")
        // Bonding again is caught as well and undone.
        send(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, stored)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        assertEquals(BluetoothDevice.BOND_NONE, stored.bondState)

        // No interval, no timer; Bluetooth turning off stops the service.
        idle(3_600_000)
        // An hour has passed with interval 0 and the service still runs.
        assertFalse(shadowOf(service).isStoppedBySelf)
        send(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun serviceTimerSwitchesBluetoothOffUnlessAConnectionStopsIt() {
        Radio.start()
        // Worked timeline in ms. The first timer fires at 600000 while a headset is connected, so
        // Bluetooth stays on. The phone disconnecting starts a timer, and when it reconnects
        // 300000 later the timer stops, so the next 600000 change nothing. A new disconnect starts
        // a full 600000: Bluetooth is still on at 599000, off at 600000, and the service stops
        // itself.
        val service = service(600_000)
        // A connected headset keeps Bluetooth on when the timer fires.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED)
        idle(600_000)
        assertTrue(adapter.isEnabled)
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED)
        val phone = bonded("00:00:00:00:00:02")
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, phone)
        idle(300_000)
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, phone)
        idle(600_000)
        assertTrue(adapter.isEnabled)
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, phone)
        idle(599_000)
        assertTrue(adapter.isEnabled)
        idle(1_000)
        assertFalse(adapter.isEnabled)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun serviceTimerIsReplacedByANewStartAndEndsWithTheService() {
        Radio.start()
        val service = service(600_000)
        idle(300_000)
        // A new start at 300000 replaces the first timer. Had that timer stayed, it would have
        // fired 300000 into the next idle.
        service.onStartCommand(Intent(app, BlueToothManageService::class.java).putExtra(extraTimeInterval, 600_000), 0, 2)
        idle(599_000)
        assertTrue(adapter.isEnabled)
        // Destroyed 1000 ms before the new timer was due, and the hour that follows shows it was
        // cancelled.
        service.onDestroy()
        idle(3_600_000)
        assertTrue(adapter.isEnabled)
    }
}
