/*
 * Drives the nearby-device list and the single-device locator through Robolectric, feeding both
 * screens simulated discovery broadcasts through the Radio helpers. Each test calls Radio.start
 * before building any activity, so the database and preferences are rebuilt and the adapter's
 * enabled state is set. The nearby tests cover duplicate results, blocked marks, the empty message
 * and the hand-off to the locator. The locator tests cover following only the target's signal,
 * throttling results, keeping discovery running, and closing when Bluetooth is off.
 */
package com.evmerel.bledevice

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass.Device.Major
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.util.extraPassDeviceObject
import com.evmerel.bledevice.Radio.adapter
import com.evmerel.bledevice.Radio.block
import com.evmerel.bledevice.Radio.device
import com.evmerel.bledevice.Radio.discovery
import com.evmerel.bledevice.Radio.found
import com.evmerel.bledevice.Radio.idle
import com.evmerel.bledevice.Radio.rows
import com.evmerel.bledevice.Radio.waitFor
import com.evmerel.bledevice.activities.DeviceLocationFindActivity
import com.evmerel.bledevice.activities.FIndMyDeviceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NearbyTest {
    @Test
    fun nearbyListsDevicesOnceMarksBlockedAndOpensTheLocator() {
        Radio.start()
        // Blocked addresses are stored before the activity is built so the list can mark them. The
        // address ending 09 is never found, so it must not add a row.
        block("00:00:00:00:00:03")
        block("00:00:00:00:00:09")
        val nearby = Robolectric.buildActivity(FIndMyDeviceActivity::class.java).setup().get()
        // Building the activity is enough to start discovery.
        assertTrue(adapter.isDiscovering)
        found(device("00:00:00:00:00:01", "Phone", Major.PHONE))
        // A second broadcast for the same address adds no second row.
        found(device("00:00:00:00:00:01", "Phone", Major.PHONE))
        found(device("00:00:00:00:00:03", "Skimmer", Major.UNCATEGORIZED))
        val list = nearby.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows appear in the order found, each showing name, address and the Locate label.
        assertEquals(listOf("Phone | 00:00:00:00:00:01 | Locate", "Skimmer | 00:00:00:00:00:03 | Locate"), rows(list))
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.blockedIcon).visibility)
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById<View>(R.id.blockedIcon).visibility)

        // Tapping the placeholder opens the locator, passing only the device address as a string
        // extra.
        list.getChildAt(0).findViewById<View>(R.id.placeholder).performClick()
        val locate = shadowOf(nearby).nextStartedActivity
        assertEquals(DeviceLocationFindActivity::class.java.name, locate.component?.className)
        assertEquals("00:00:00:00:00:01", locate.getStringExtra(extraPassDeviceObject))

        // With the adapter switched off, the same tap shows the Bluetooth-off toast instead.
        shadowOf(adapter).setEnabled(false)
        list.getChildAt(0).findViewById<View>(R.id.placeholder).performClick()
        assertEquals(nearby.getString(R.string.bluetooth_off_message), ShadowToast.getTextOfLatestToast())
        // The back arrow finishes the screen.
        nearby.findViewById<View>(R.id.ivBack).performClick()
        assertTrue(nearby.isFinishing)
    }

    @Test
    fun nearbyWithNothingFoundShowsTheEmptyMessage() {
        Radio.start()
        val nearby = Robolectric.buildActivity(FIndMyDeviceActivity::class.java).setup().get()
        // The empty message stays hidden while discovery runs and appears only when a run finishes
        // with nothing found.
        assertEquals(View.GONE, nearby.findViewById<View>(R.id.imgBg).visibility)
        discovery(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        val empty = nearby.findViewById<TextView>(R.id.imgBg)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(nearby.getString(R.string.no_device_found_near_by_you), empty.text.toString())
    }

    /**
     * Builds the locator with the target address in the same extra that the nearby list sends.
     */
    private fun locator(address: String) = Robolectric.buildActivity(
        DeviceLocationFindActivity::class.java,
        Intent(Radio.app, DeviceLocationFindActivity::class.java).putExtra(extraPassDeviceObject, address)
    ).setup().get()

    @Test
    fun locatorFollowsTheSignalOfItsDeviceOnly() {
        Radio.start()
        val tag = device("00:00:00:00:00:01", "Tag", Major.WEARABLE)
        val other = device("00:00:00:00:00:02", "Other", Major.PHONE)
        val locator = locator(tag.address)
        fun text(id: Int) = locator.findViewById<TextView>(id).text.toString()
        fun shownSignal() = listOf(R.id.include_first_signal, R.id.include_second_signal, R.id.include_third_signal)
            .map { locator.findViewById<View>(it).visibility == View.VISIBLE }
        assertEquals("Tag", text(R.id.tv_device_name_found))
        val icon = locator.findViewById<ImageView>(R.id.iv_device_on_header).drawable
        // The header icon is chosen from the device's major class, here wearable.
        assertEquals(R.drawable.ic_wearable, shadowOf(icon).createdFromResId)
        // Discovery starts from delayed work, so the clock is advanced first and the adapter state
        // is then polled.
        idle(200)
        assertTrue(waitFor { adapter.isDiscovering })

        // Cancelling first lets the next check prove that the hit itself restarts discovery.
        adapter.cancelDiscovery()
        found(tag, -40)
        // A reading of -40 counts as strong and shows only the first signal indicator.
        assertEquals("-40" to locator.getString(R.string.strong_signal), text(R.id.tv_rsi_val) to text(R.id.tv_signal_status))
        assertEquals(listOf(true, false, false), shownSignal())
        idle(200)
        assertTrue("discovery restarts after a hit", waitFor { adapter.isDiscovering })

        found(tag, -80) // within 1.5 s of the last result
        // The throttled result is dropped, so the shown value stays -40.
        assertEquals("-40", text(R.id.tv_rsi_val))
        // Moving lastScanTime back 1600 ms, past the 1.5 s window, lets the next result through
        // without waiting in real time.
        locator.lastScanTime -= 1600
        found(tag, -60)
        // A reading of -60 counts as medium and shows only the second indicator.
        assertEquals("-60" to locator.getString(R.string.medium_signal), text(R.id.tv_rsi_val) to text(R.id.tv_signal_status))
        assertEquals(listOf(false, true, false), shownSignal())
        locator.lastScanTime -= 1600
        // A result from a different address is ignored even at a strong -20.
        found(other, -20)
        assertEquals("-60", text(R.id.tv_rsi_val))
        found(tag, -90) // another device's result doesn't delay the target's
        // A reading of -90 counts as low and shows only the third indicator.
        assertEquals("-90" to locator.getString(R.string.low_signal), text(R.id.tv_rsi_val) to text(R.id.tv_signal_status))
        assertEquals(listOf(false, false, true), shownSignal())
        // A run that ends without the target is started again.
        idle(200)
        // Cancelling and then sending the finished broadcast stands for a run that ended without
        // finding the target.
        adapter.cancelDiscovery()
        discovery(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        idle(200)
        assertTrue("discovery restarts after a run", waitFor { adapter.isDiscovering })

        // The end button finishes the locator and also stops discovery.
        locator.findViewById<View>(R.id.btn_end_call).performClick()
        assertTrue(locator.isFinishing)
        assertTrue("discovery stops", waitFor { !adapter.isDiscovering })
    }

    @Test
    fun locatorOfAnUnnamedDeviceWithBluetoothOffShowsNAAndCloses() {
        // Bluetooth is off from the start, and the target device has no name.
        Radio.start(enabled = false)
        device("00:00:00:00:00:05", null, Major.TOY)
        val locator = locator("00:00:00:00:00:05")
        // A null device name is shown as "N/A".
        assertEquals("N/A", locator.findViewById<TextView>(R.id.tv_device_name_found).text.toString())
        // The toast and the finish are checked only after 200 ms of clock time have passed.
        idle(200)
        assertEquals(locator.getString(R.string.bluetooth_off_message), ShadowToast.getTextOfLatestToast())
        assertTrue(locator.isFinishing)
    }
}
