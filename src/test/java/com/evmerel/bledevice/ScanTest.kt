/*
 * Tests the classic Bluetooth scan screen together with the filter and detail screens it opens.
 * Each test resets state with Radio.start, builds the scan activity, and lets 500 ms of clock pass
 * so discovery has begun. It then feeds found, discovery and bond broadcasts and reads the list
 * back with Radio.rows. Results from the filter and detail screens are delivered to the scan by
 * hand with receiveResult, because those activities are built separately from their recorded
 * intents.
 */
package com.evmerel.bledevice

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass.Device.Major
import android.bluetooth.BluetoothDevice
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evmerel.bledevice.Radio.block
import com.evmerel.bledevice.Radio.device
import com.evmerel.bledevice.Radio.discovery
import com.evmerel.bledevice.Radio.found
import com.evmerel.bledevice.Radio.idle
import com.evmerel.bledevice.Radio.rows
import android.widget.CheckBox
import android.widget.EditText
import app.ui.util.extraDeviceAddress
import app.ui.util.extraPassDeviceObject
import com.evmerel.bledevice.Radio.bondChanged
import com.evmerel.bledevice.activities.DeviceDetailActivity
import com.evmerel.bledevice.activities.DeviceLocationFindActivity
import com.evmerel.bledevice.activities.FilterDeviceActivityActivity
import com.evmerel.bledevice.activities.ScanNormalBluetoothActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    /**
     * The 500 ms of clock lets the screen's delayed start-up work, such as starting discovery, run
     * before the test continues.
     */
    private fun scan(): ScanNormalBluetoothActivity {
        val activity = Robolectric.buildActivity(ScanNormalBluetoothActivity::class.java).setup().get()
        idle(500)
        return activity
    }

    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.rv_scanned_result)

    @Test
    fun scanListsFoundDevicesOnceEachLeavesBondedOutAndMarksBlocked() {
        Radio.start()
        block("00:00:00:00:00:03")
        val activity = scan()
        // Discovery is already running without any action from the test.
        assertEquals(true, Radio.adapter.isDiscovering)
        discovery(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        found(device("00:00:00:00:00:01", "Phone", Major.PHONE))
        found(device("00:00:00:00:00:01", "Phone", Major.PHONE))
        // An already bonded device is left out of the list.
        found(device("00:00:00:00:00:02", "Laptop", Major.COMPUTER, BluetoothDevice.BOND_BONDED))
        found(device("00:00:00:00:00:03", "Skimmer", Major.UNCATEGORIZED))
        // A device without a name is listed as "Unknown device".
        found(device("00:00:00:00:00:04", null, Major.TOY))
        discovery(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // Rows keep the order in which devices were found, with duplicates collapsed and the
        // bonded 02 absent.
        assertEquals(
            listOf("Phone | 00:00:00:00:00:01", "Skimmer | 00:00:00:00:00:03", "Unknown device | 00:00:00:00:00:04"),
            rows(list(activity))
        )
        // Only the row for the blocked address ending 03 shows the icon.
        val blockedIcons = (0 until 3).map { list(activity).getChildAt(it).findViewById<View>(R.id.blockedIcon).visibility }
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), blockedIcons)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmpty).visibility)

        // The menu text restarts the scan from an empty list; finishing with nothing found shows the message.
        activity.findViewById<View>(R.id.tvMenuTextOne).performClick()
        // The list is cleared at the tap, before the new run reports anything.
        assertEquals(emptyList<String>(), rows(list(activity)))
        // The restarted scan begins after delayed work, so the clock is advanced before the run is
        // finished.
        idle(500)
        discovery(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        assertEquals(emptyList<String>(), rows(list(activity)))
        val empty = activity.findViewById<TextView>(R.id.tvEmpty)
        assertEquals(View.VISIBLE, empty.visibility)
        // A run that finishes with no devices shows the list_is_empty text.
        assertEquals(activity.getString(R.string.list_is_empty), empty.text.toString())
    }

    @Test
    fun scanWithBluetoothOffShowsTheToast() {
        Radio.start(enabled = false)
        scan()
        assertEquals(Radio.app.getString(R.string.bluetooth_off_message), ShadowToast.getTextOfLatestToast())
        // With the adapter off, no discovery is started.
        assertEquals(false, Radio.adapter.isDiscovering)
    }

    /**
     * Opening the filter is only recorded as a request for a result. The filter is built from that
     * intent and returned with the request, which is needed later to deliver its result.
     */
    private fun openFilter(scan: Activity): Pair<org.robolectric.shadows.ShadowActivity.IntentForResult, Activity> {
        scan.findViewById<View>(R.id.iv_menuItemOne).performClick()
        val request = shadowOf(scan).nextStartedActivityForResult
        return request to Robolectric.buildActivity(FilterDeviceActivityActivity::class.java, request.intent).setup().get()
    }

    @Test
    fun filterTogglesGroupsAndDoneReturnsThemToTheScan() {
        Radio.start()
        val scan = scan()
        val (request, filter) = openFilter(scan)
        val groups = filter.findViewById<RecyclerView>(R.id.rvFilterDevices)
        // Nine groups are shown. Row 1 is Phone with an empty second text, hence the trailing
        // separator.
        assertEquals(9, rows(groups).size)
        assertEquals("Phone | ", rows(groups)[1])
        // Tapping the Phone group unchecks it. rows() lays the list out again so the rebound row
        // is read.
        groups.getChildAt(1).performClick()
        rows(groups)
        assertEquals(false, groups.getChildAt(1).findViewById<CheckBox>(R.id.filterSelected).isChecked)
        filter.findViewById<View>(R.id.tvDone).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        // The filter's result and intent are handed to the scan as the answer to the original
        // request.
        shadowOf(scan).receiveResult(request.intent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        idle(500)
        found(device("00:00:00:00:00:01", "Phone", Major.PHONE))
        found(device("00:00:00:00:00:02", "Laptop", Major.COMPUTER))
        // With Phone unchecked, the phone-class device is filtered out and only the laptop
        // appears.
        assertEquals(listOf("Laptop | 00:00:00:00:00:02"), rows(list(scan)))
    }

    @Test
    fun filterBackReturnsNothing() {
        Radio.start()
        val scan = scan()
        val (_, filter) = openFilter(scan)
        filter.findViewById<View>(R.id.ivBack).performClick()
        assertEquals(true, filter.isFinishing)
        // Leaving through back sets no result, so the code stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).resultCode)
    }

    @Test
    fun tapAsksForABondAndBondStatesShowOnTheRow() {
        Radio.start()
        block("00:00:00:00:00:03")
        val scan = scan()
        val phone = device("00:00:00:00:00:01", "Phone", Major.PHONE)
        val watch = device("00:00:00:00:00:02", "Watch", Major.WEARABLE)
        found(phone)
        found(watch)
        found(device("00:00:00:00:00:03", "Skimmer", Major.UNCATEGORIZED))
        // The shadow reports bond creation as successful, so the tap's bond request goes through.
        shadowOf(phone).setCreatedBond(true)
        // The list must be laid out first so that child 0 exists to be tapped.
        rows(list(scan))
        list(scan).getChildAt(0).performClick()
        assertEquals(BluetoothDevice.BOND_BONDED, phone.bondState)

        // While a bond change is shown, the row shows a status instead of the address. BONDING
        // shows "Pairing…", and NONE after a request shows "Error".
        bondChanged(phone, BluetoothDevice.BOND_BONDING)
        bondChanged(watch, BluetoothDevice.BOND_NONE)
        assertEquals(listOf("Phone | Pairing…", "Watch | Error"), rows(list(scan)).take(2))
        bondChanged(phone, BluetoothDevice.BOND_BONDED)
        assertEquals("Phone | Paired", rows(list(scan))[0])
        // After 1000 ms of clock the status labels revert to the addresses.
        idle(1000)
        assertEquals(listOf("Phone | 00:00:00:00:00:01", "Watch | 00:00:00:00:00:02"), rows(list(scan)).take(2))

        // A paired row now opens its details; a blocked one only shows the toast.
        list(scan).getChildAt(0).performClick()
        assertEquals(DeviceDetailActivity::class.java.name, shadowOf(scan).nextStartedActivity.component?.className)
        // Row 2 is the blocked device. Tapping it shows a toast with its name and starts nothing.
        list(scan).getChildAt(2).performClick()
        assertEquals("Skimmer is Blocked", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(scan).nextStartedActivity)
    }

    @Test
    fun detailsBlockRenameFindAndUnblockTheDevice() {
        Radio.start()
        val scan = scan()
        val phone = device("00:00:00:00:00:01", "Phone", Major.PHONE)
        found(phone)
        rows(list(scan))
        // The row's removeButton opens the details for a result, passing the address as a string
        // extra.
        list(scan).getChildAt(0).findViewById<View>(R.id.removeButton).performClick()
        val request = shadowOf(scan).nextStartedActivityForResult
        assertEquals(phone.address, request.intent.getStringExtra(extraDeviceAddress))
        val detail = Robolectric.buildActivity(DeviceDetailActivity::class.java, request.intent).setup().get()
        fun shown(id: Int) = detail.findViewById<TextView>(id).text.toString()
        // The type field reads "Phone", taken from the major class. A new device is neither
        // blocked nor paired.
        assertEquals(listOf("Phone", phone.address, "Phone", "Not blocked", "Not paired"),
            listOf(R.id.tvDetailName, R.id.tvDetailAddress, R.id.tvDetailType, R.id.tvDetailBlockState, R.id.tvDetailBondState).map(::shown))

        // Blocking goes through a confirmation dialog. The address reaches the database only after
        // that dialog's block button is pressed.
        detail.findViewById<View>(R.id.btnBlock).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.blockBtn).performClick()
        assertEquals(listOf(phone.address), Radio.blocked())
        assertEquals("Blocked", shown(R.id.tvDetailBlockState))

        detail.findViewById<View>(R.id.btnRename).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Saving a rename sets the device alias and updates the shown name.
        dialog.findViewById<EditText>(R.id.rename).setText("Kitchen")
        dialog.findViewById<View>(R.id.save).performClick()
        assertEquals("Kitchen", phone.alias)
        assertEquals("Kitchen", shown(R.id.tvDetailName))

        detail.findViewById<View>(R.id.btnFind).performClick()
        val find = shadowOf(detail).nextStartedActivity
        assertEquals(DeviceLocationFindActivity::class.java.name, find.component?.className)
        assertEquals(phone.address, find.getStringExtra(extraPassDeviceObject))

        // Back returns the detail result to the scan. Once the scan receives it, row 0 shows the
        // blocked icon.
        detail.onBackPressed()
        shadowOf(scan).receiveResult(request.intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        rows(list(scan))
        assertEquals(View.VISIBLE, list(scan).getChildAt(0).findViewById<View>(R.id.blockedIcon).visibility)

        // Opened with the block-state extra set to true, the screen treats the device as blocked,
        // so the same button removes it from the block list.
        val again = Robolectric.buildActivity(DeviceDetailActivity::class.java, request.intent.putExtra(
            app.ui.util.extraDeviceBlockState, true)).setup().get()
        again.findViewById<View>(R.id.btnBlock).performClick()
        assertEquals(emptyList<String>(), Radio.blocked())
    }
}
