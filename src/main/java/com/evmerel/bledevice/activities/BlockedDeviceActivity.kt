/*
 * Shows the devices stored as blocked and lets the user unblock them one at a time. Blocked
 * records come from the database DAO. The Bluetooth adapter turns each one into a remote device,
 * and the device is wrapped into the scannedDevices list that the DeviceListAdapter shows with an
 * unblock action. Unblocking deletes the block in the database and removes the row. Depending on
 * the stored interval setting, it may also stop BlueToothManageService.
 */
package com.evmerel.bledevice.activities

import com.evmerel.bledevice.R

import base.BaseActivity

import app.bluetooth.ui.DeviceListAdapter

import interfaces.DeviceActionListener

import app.ui.util.extraTimeForBluetoothOff

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import com.common.module.storage.AppPref
import com.common.module.view.CustomRecyclerView
import com.evmerel.bledevice.datalayers.database.BlueToothManagerDatabase
import com.evmerel.bledevice.datalayers.models.BlueToothDeviceModel
import com.evmerel.bledevice.datalayers.models.ScannedBlueToothDeviceModel
import com.evmerel.bledevice.services.BlueToothManageService

class BlockedDeviceActivity : BaseActivity(), DeviceActionListener, View.OnClickListener {
    /**
     * Null when the system has no Bluetooth adapter; loadBlockedDevices then wraps null devices
     * instead of skipping records.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var serviceIntent: Intent? = null
    private var blockedDevices: ArrayList<BlueToothDeviceModel> = ArrayList()
    private var scannedDevices: ArrayList<ScannedBlueToothDeviceModel> = ArrayList()

    private var recyclerAdapter: DeviceListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        val bluetoothManager =
            getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
        serviceIntent = Intent(this, BlueToothManageService::class.java)
        // The adapter is created on the still-empty scannedDevices list, which loadBlockedDevices
        // fills within this same onCreate. bluetoothAdapter and serviceIntent are already set
        // here, before anything reads them.
        setupToolbar()
        setupAdapter()
        loadBlockedDevices()
        setupListeners()
        showEmptyView()
    }

    private fun setupAdapter() {
        recyclerAdapter = DeviceListAdapter(
            this,
            this,
            scannedDevices,
            false,
            getString(R.string.unblock)
        )
        findViewById<CustomRecyclerView>(R.id.rv_devices).adapter = recyclerAdapter
    }

    private fun setupToolbar() {
        applyStatusBarStyle()
        findViewById<Toolbar>(R.id.toolbar).setPadding(
            0,
            getStatusBarHeight(this),
            0,
            0
        )
        findViewById<AppCompatImageView>(R.id.iv_back).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tv_screen_title).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tv_screen_title).text = getString(R.string.blocked_devices)

    }

    override fun getLayoutResId(): Int? {
        return R.layout.activity_blocked_device
    }

    private fun setupListeners() {
        findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener(this)
    }

    private fun loadBlockedDevices() {
        blockedDevices.clear()
        blockedDevices =
            BlueToothManagerDatabase.getDatabase(this).getBlueToothDeviceDao().getAllBlockDevice() as ArrayList<BlueToothDeviceModel>
        // Each record's stored MAC id becomes a remote device through the adapter. With a null
        // adapter the wrapper is still added around a null device, so the row count matches the
        // record count.
        blockedDevices.forEach {
            val bluetoothDevice = bluetoothAdapter?.getRemoteDevice(it.deviceMacId)
            val scannedDevice = ScannedBlueToothDeviceModel(bluetoothDevice)
            scannedDevices.add(scannedDevice)
        }
    }

    private fun showEmptyView() {
        findViewById<CustomRecyclerView>(R.id.rv_devices).setEmptyView(findViewById<View>(R.id.empty_view))
        findViewById<CustomRecyclerView>(R.id.rv_devices).setEmptyData(true, getString(R.string.blocked_device_not_found), false)
    }

    override fun onDeviceClick(device: ScannedBlueToothDeviceModel, pos: Int) {

    }

    override fun onDeviceAction(device: ScannedBlueToothDeviceModel, pos: Int) {
        // The block is removed in the database by the device address first. The row is then
        // removed from the list by equality with the wrapper the adapter passed back.
        BlueToothManagerDatabase.getDatabase(this).getBlueToothDeviceDao()
            .unblockDevice(device.bluetoothDevice?.address.toString())
        scannedDevices.remove(device)
        // Must run after the removal, because it tests scannedDevices.isEmpty(). For example,
        // unblocking the only row leaves 0 rows, which under the continuous setting stops the
        // service.
        updateServiceState()
        recyclerAdapter?.notifyDataSetChanged()
    }

    // Stops the service when the stored interval is "continuously" and no blocked devices remain
    private fun updateServiceState() {
        // The stored value is a position in the timeinterval string array and defaults to 0 when
        // nothing was saved. The chosen entry is compared as text with the continuously string,
        // and any other interval leaves the service running.
        val timeIntervalIndex =
            AppPref.getInstance().sharedPreferences.getInt(
                extraTimeForBluetoothOff,
                0
            )
        val timeIntervals = resources.getStringArray(R.array.timeinterval)
        val timeInterval = timeIntervals[timeIntervalIndex].toString()
        if (timeInterval.equals(
                getString(R.string.continuously)
            )
        ) {
            if (scannedDevices.isEmpty()) {
                stopService(serviceIntent)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                onBackPressed()
            }
        }
    }
}
