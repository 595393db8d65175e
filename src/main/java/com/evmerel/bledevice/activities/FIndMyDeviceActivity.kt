/*
 * Scans for nearby Bluetooth devices with classic discovery and lists each one. A device is marked
 * when its address is in the blocked list read from the local database. init loads that list,
 * builds the adapter over the shared scannedDevices list, then registers DiscoveryReceiver and
 * starts discovery. The receiver adds devices through handleDeviceFound and runs the searching
 * animation when discovery starts and finishes. The receiver is unregistered on back press and
 * again on destroy, so the unregister call tolerates a receiver that is already gone.
 */
package com.evmerel.bledevice.activities

import base.BaseActivity
import interfaces.DeviceActionListener
import app.ui.util.extraPassDeviceObject
import app.ui.util.ReceiverRegistrar
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import app.bluetooth.ui.DeviceListAdapter
import com.airbnb.lottie.LottieAnimationView
import com.common.module.view.CustomRecyclerView
import com.evmerel.bledevice.R
import com.evmerel.bledevice.datalayers.daoInterface.BluetoothDeviceDao
import com.evmerel.bledevice.datalayers.database.BlueToothManagerDatabase
import com.evmerel.bledevice.datalayers.models.BlueToothDeviceModel
import com.evmerel.bledevice.datalayers.models.ScannedBlueToothDeviceModel

//Devices Near by
class FIndMyDeviceActivity : BaseActivity(), DeviceActionListener, View.OnClickListener {

    /**
     * Null until initBluetoothAdapter runs, and null after it when the system reports no adapter;
     * then startDiscovery starts nothing and onDeviceAction only shows the toast.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var adapter: DeviceListAdapter? = null
    private var bluetoothDeviceDao: BluetoothDeviceDao? = null

    /**
     * A val, so the adapter built in setupAdapter keeps this same list; startDiscovery and
     * handleDeviceFound change it in place, and notifyDataSetChanged shows the result.
     */
    private val scannedDevices = ArrayList<ScannedBlueToothDeviceModel>()
    private var blockedDevices = ArrayList<BlueToothDeviceModel>()

    private val discoveryReceiver = DiscoveryReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun getLayoutResId(): Int? =R.layout.activity_find_my_device

    override fun onResume() {
        super.onResume()

    }

    private fun init() {
        // Must run before setupAdapter so found devices can be checked against the blocked list.
        bluetoothDeviceDao = BlueToothManagerDatabase.getDatabase(this).getBlueToothDeviceDao()
        loadBlockedDevices()
        setupToolbar()
        setupAdapter()
        initBluetoothAdapter()
        // Discovery starts only after the adapter exists, because each found device calls
        // adapter?.notifyDataSetChanged on the list it holds.
        startDiscovery()
        setupListeners()
        showEmptyState()
    }

    private fun loadBlockedDevices() {
        blockedDevices.clear()

        // Fetch blocked devices from database
        bluetoothDeviceDao?.getAllBlockDevice()?.let {
            // The DAO result replaces the list object; when the DAO returns null, the cleared list
            // stays empty and no device is flagged.
            blockedDevices = it as ArrayList<BlueToothDeviceModel>
        }
    }

    private fun initBluetoothAdapter() {
        val bluetoothManager =
            getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
    }

    private fun setupAdapter() {
        adapter = DeviceListAdapter(
            this,
            this,
            scannedDevices,
            false,
            getString(R.string.Disconnected)
        )

        findViewById<CustomRecyclerView>(R.id.recyclerView).setAdapter(adapter)
    }

    private fun setupListeners() {
        findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener(this)
    }

    @SuppressLint("MissingPermission")
    private fun startDiscovery() {
        scannedDevices.clear()

        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND).apply {
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }

        // Registered before startDiscovery so the DISCOVERY_STARTED broadcast is not missed.
        ReceiverRegistrar.register(this, discoveryReceiver, filter)

        bluetoothAdapter?.startDiscovery()
    }

    // -------------------- RECEIVER --------------------
    inner class DiscoveryReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {

                BluetoothDevice.ACTION_FOUND -> {
                    onDeviceFound(this@FIndMyDeviceActivity, intent)
                }

                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    findViewById<LottieAnimationView>(R.id.animationView).visibility =
                        View.VISIBLE
                    val animation = AnimationUtils.loadAnimation(context, R.anim.zoom_in)
                    findViewById<LottieAnimationView>(R.id.animationView).startAnimation(animation)

                }

                // Fires when discovery ends, whether or not any device was found; it sets the same
                // empty data as handleDeviceFound, then zooms the animation out.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // Hide loader

                    findViewById<CustomRecyclerView>(R.id.recyclerView).setEmptyData(
                        true,
                        getString(R.string.no_device_found_near_by_you),
                        false
                    )

                    val animation = AnimationUtils.loadAnimation(context, R.anim.zoom_out)
                    findViewById<LottieAnimationView>(R.id.animationView).startAnimation(animation)
                    // The view goes GONE 300 ms after the zoom-out starts, so the zoom-out is
                    // still seen.
                    Handler(Looper.getMainLooper()).postDelayed({
                        hideAnimationView(this@FIndMyDeviceActivity)
                    }, 300)

                }
            }
        }

        private fun hideAnimationView(activity: FIndMyDeviceActivity) {
            activity.findViewById<LottieAnimationView>(R.id.animationView).visibility = View.GONE
        }
    }

    // -------------------- DEVICE HANDLING --------------------
    private fun onDeviceFound(activity: FIndMyDeviceActivity, intent: Intent) {
        activity.handleDeviceFound(intent)
    }

    /**
     * Adds each device once: a device already in scannedDevices is skipped, since BluetoothDevice
     * equality compares addresses. The second model argument is true only when the address matches
     * a stored deviceMacId, so it is always false with an empty blocked list. Example: with
     * blocked deviceMacId X, finding X, Y, then X again gives two rows, X flagged and Y not.
     */
    private fun handleDeviceFound(intent: Intent) {
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        val address = device?.address

        if (blockedDevices.isEmpty()) {
            if (scannedDevices.none { it.bluetoothDevice == device }) {
                scannedDevices.add(
                    ScannedBlueToothDeviceModel(
                        device,
                        false
                    )
                )
            }
        } else if (scannedDevices.none { it.bluetoothDevice == device }) {
            scannedDevices.add(
                ScannedBlueToothDeviceModel(
                    device,
                    blockedDevices.any { address == it.deviceMacId }
                )
            )
        }

        // Runs on every found broadcast, duplicates included, and the whole list is then redrawn.
        findViewById<CustomRecyclerView>(R.id.recyclerView).setEmptyData(
            true,
            getString(R.string.no_device_found_near_by_you),
            false
        )
        adapter?.notifyDataSetChanged()
    }

    override fun onDeviceClick(
        device: ScannedBlueToothDeviceModel, position: Int
    ) {
    }

    /**
     * Only the address string is passed under extraPassDeviceObject, and it is null for a row
     * without a device. With Bluetooth off, nothing opens and a toast is shown.
     */
    override fun onDeviceAction(device: ScannedBlueToothDeviceModel, position: Int) {


        if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled) {
            val intent = Intent(this, DeviceLocationFindActivity::class.java).putExtra(
                extraPassDeviceObject, device.bluetoothDevice?.address)
            openActivity(intent)
        } else {
            showToast(
                getString(R.string.bluetooth_off_message), true
            )
        }
    }


    // -------------------- CLICK --------------------
    override fun onClick(v: View?) {
        if (v?.id == R.id.ivBack) {
            onBackPressed()
        }
    }

    // -------------------- TOOLBAR --------------------
    private fun setupToolbar() {
        applyStatusBarStyle()
        // The top padding equals getStatusBarHeight, so the toolbar content sits below the status
        // bar.
        findViewById<Toolbar>(R.id.toolbar)!!.setPadding(
            0, getStatusBarHeight(this), 0, 0
        )
        findViewById<AppCompatImageView>(R.id.ivBack).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.toolbar_title)!!.visibility = View.VISIBLE

        findViewById<AppCompatTextView>(R.id.toolbar_title)!!.text = getString(R.string.nearby_device)
    }

    // -------------------- EMPTY --------------------
    private fun showEmptyState() {
        // imgBg becomes the view the recycler shows for an empty list.
        findViewById<CustomRecyclerView>(R.id.recyclerView).setEmptyView(findViewById(R.id.imgBg))

        findViewById<CustomRecyclerView >(R.id.recyclerView).setEmptyData(
            false,
            getString(R.string.no_device_found_near_by_you),
            true
        )

    }

    // -------------------- BACK --------------------
    override fun onBackPressed() {
        super.onBackPressed()
        applyExitTransition()
        // Also called from onDestroy; the second call is absorbed by the catch below.
        unregisterDiscoveryReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterDiscoveryReceiver()      // Remove receiver
    }

    private fun unregisterDiscoveryReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and the empty catch absorbs it, so this may run any number of times.
        try {
            unregisterReceiver(discoveryReceiver)
        } catch (_: Exception) {
        }
    }
}
