/*
 * Scans for nearby Bluetooth devices with classic discovery each time the screen resumes, and
 * lists only devices whose major class is uncategorized and whose address is not in the blocked
 * set. A broadcast receiver registered once in init feeds discovery start, found and finish events
 * into the shared scannedDevices list behind the adapter, and drives the loading animation.
 * onDeviceAction writes the chosen address to the database, moves it from scannedDevices to
 * blockedDevices, and starts the managing foreground service if it is not already running.
 * Discovery is cancelled and the receiver unregistered on back press and again on destroy.
 */
package com.evmerel.bledevice.activities

import app.bluetooth.ui.DeviceListAdapter
import base.BaseActivity
import interfaces.DeviceActionListener
import app.ui.util.bluetoothPermissions
import app.ui.util.extraTimeForBluetoothOff
import app.ui.util.extraTimeInterval
import app.ui.util.hasPermissions
import app.ui.util.ReceiverRegistrar
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.common.module.view.CustomRecyclerView
import com.evmerel.bledevice.R
import com.evmerel.bledevice.datalayers.database.BlueToothManagerDatabase
import com.evmerel.bledevice.datalayers.models.BlueToothDeviceModel
import com.evmerel.bledevice.datalayers.models.ScannedBlueToothDeviceModel
import com.evmerel.bledevice.services.BlueToothManageService

class BlockSkimmerActivity : BaseActivity(), DeviceActionListener, View.OnClickListener {
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var adapter: DeviceListAdapter? = null
    /**
     * A var because loadBlockedDevices replaces it with the DAO result at the start of every scan;
     * onDeviceAction appends to it between scans.
     */
    private var blockedDevices = arrayListOf<BlueToothDeviceModel>()
    /**
     * This exact instance is handed to the adapter, so it is only mutated in place and followed by
     * notifyDataSetChanged; reassigning it would detach the list from the adapter.
     */
    private val scannedDevices = arrayListOf<ScannedBlueToothDeviceModel>()
    override fun getLayoutResId(): Int? = R.layout.block_skimmer

    /**
     * Created with the activity so the same instance is registered in init and unregistered in
     * releaseDiscovery.
     */
    private val receiver = DeviceFoundReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        val bm = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bm.adapter
        setupToolbar()
        setupAdapter()
        registerDiscoveryReceiver()
        bindClickListeners()
        setupEmptyState()
    }

    private fun setupToolbar() {
        applyStatusBarStyle()
        findViewById<Toolbar>(R.id.toolbar).setPadding(0, getStatusBarHeight(this), 0, 0)
        findViewById<AppCompatImageView>(R.id.backButton).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.titleText).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.actionText).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.actionText).text = getString(R.string.scanButtonText)
        findViewById<AppCompatTextView>(R.id.titleText).text = getString(R.string.screenTitle)
    }

    private fun setupAdapter() {
        adapter =
            DeviceListAdapter(this, this, scannedDevices, false, getString(R.string.noDevicesText))
        findViewById<CustomRecyclerView>(R.id.deviceList).setAdapter(adapter)
    }

    private fun registerDiscoveryReceiver() {
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // Registered once from onCreate, not per resume, so repeated scans reuse one registration.
        ReceiverRegistrar.register(this, receiver, filter)
    }

    private fun setupEmptyState() {
        findViewById<CustomRecyclerView>(R.id.deviceList).setEmptyView(findViewById(R.id.emptyView))
        findViewById<CustomRecyclerView>(R.id.deviceList).setEmptyData(
            false, getString(R.string.skimmerEmptyText), true
        )
    }

    private fun bindClickListeners() {
        findViewById<AppCompatTextView>(R.id.actionText).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener(this)
    }

    @SuppressLint("MissingPermission")
    private fun startScan() {
        // A null adapter or disabled Bluetooth skips the scan and only shows the toast.
        if (bluetoothAdapter?.isEnabled == true) {
            // Refreshes the blocked set first so addScannedDevice filters against what the
            // database holds now.
            loadBlockedDevices()
            scannedDevices.clear()
            adapter?.notifyDataSetChanged()
            // A running discovery is cancelled, and the new one is requested only after the 400 ms
            // post below, so the two calls are never back to back.
            if (bluetoothAdapter?.isDiscovering == true) {
                bluetoothAdapter?.cancelDiscovery()
            }
            Handler(Looper.getMainLooper()).postDelayed({ startDiscoveryDelayed(this) }, 400)
        } else {
            showToast(getString(R.string.bluetooth_off_message), true)
        }
    }

    private fun loadBlockedDevices() {
        blockedDevices.clear()
        // The clear acts on the old list, which is then replaced; the cast needs the DAO to return
        // an ArrayList instance.
        blockedDevices = BlueToothManagerDatabase.getDatabase(this).getBlueToothDeviceDao().getAllBlockDevice() as ArrayList<BlueToothDeviceModel>
    }

    private fun startDiscoveryDelayed(activity: BlockSkimmerActivity) {
        // Puts the list back into its pre-result empty state before discovery is requested.
        activity.findViewById<CustomRecyclerView>(R.id.deviceList)
            .setEmptyData(false, activity.getString(R.string.skimmerEmptyText), true)
        activity.bluetoothAdapter?.startDiscovery()
    }

    private fun openBlockedDevices() {
        val intent = Intent(this, BlockedDeviceActivity::class.java)
        openActivity(intent)
    }

    private fun startManageService(intervalIndex: Int) {
        // Maps the stored index 1 to 6 onto 10 to 60 minutes; any other value, including the
        // default 0, gives null. For example, index 3 gives 30, then 30 * 60000 = 1,800,000 ms.
        var duration = when (intervalIndex) {
            1 -> 10
            2 -> 20
            3 -> 30
            4 -> 40
            5 -> 50
            6 -> 60
            else -> null
        }
        // Minutes to milliseconds
        duration = duration?.let { it * 60000 }
        // The service is started only while Bluetooth is on; a null duration is still passed as
        // the extra.
        if (bluetoothAdapter?.isEnabled == true) {
            val intent = Intent(this, BlueToothManageService::class.java)
            intent.putExtra(extraTimeInterval, duration)
            ContextCompat.startForegroundService(this, intent)
        }
    }

    private fun startServiceWithStoredInterval() {
        // On Android 12 (S) and later the runtime Bluetooth permissions must be held; below S no
        // check is made. In both branches the service starts only when at least one device is
        // blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (hasPermissions(bluetoothPermissions)) {
                val intervalIndex = AppPref.getInstance().sharedPreferences.getInt(extraTimeForBluetoothOff, 0)
                if (blockedDevices.isNotEmpty()) {
                    startManageService(intervalIndex)
                }
            }
        } else {
            val intervalIndex = AppPref.getInstance().sharedPreferences.getInt(extraTimeForBluetoothOff, 0)
            if (blockedDevices.isNotEmpty()) {
                startManageService(intervalIndex)
            }
        }
    }

    private inner class DeviceFoundReceiver : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> filterFoundDevice(intent)
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    findViewById<LottieAnimationView>(R.id.loadingView).visibility = View.VISIBLE
                    val zoomIn = AnimationUtils.loadAnimation(context, R.anim.zoom_in)
                    findViewById<LottieAnimationView>(R.id.loadingView)
                        .startAnimation(zoomIn)
                }

                // Plays the zoom-out animation and hides the loading view 300 ms later, so the
                // animation can run before the view becomes GONE.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    findViewById<CustomRecyclerView>(R.id.deviceList).setEmptyData(
                        true, getString(R.string.skimmerEmptyText), false
                    )
                    val zoomOut = AnimationUtils.loadAnimation(context, R.anim.zoom_out)
                    findViewById<LottieAnimationView>(R.id.loadingView)
                        .startAnimation(zoomOut)
                    Handler(Looper.getMainLooper()).postDelayed({
                        hideLoadingAnimation(
                            this@BlockSkimmerActivity
                        ) }, 300)
                }
            }
        }

        private fun hideLoadingAnimation(activity: BlockSkimmerActivity) {
            activity.findViewById<LottieAnimationView>(R.id.loadingView).visibility = View.GONE
        }
    }

    private fun filterFoundDevice(intent: Intent) {
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        // BluetoothDevice equality compares hardware addresses, so a device reported more than
        // once in a scan is listed once; an empty list goes straight to addScannedDevice.
        if (scannedDevices.isNotEmpty()) {
            if (scannedDevices.any { it.bluetoothDevice?.equals(device) == true }) {
                return
            } else {
                addScannedDevice(intent)
            }
        } else {
            addScannedDevice(intent)
        }
    }

    @SuppressLint("MissingPermission")
    private fun addScannedDevice(intent: Intent) {
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        // A null device has no class, so the check below fails and nothing is added.
        val deviceAddress = device?.address
        // Only devices with an uncategorized class are listed
        if (device?.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.UNCATEGORIZED) {
            if (blockedDevices.size > 0) {
                // When blocked devices exist, a device is added only if its address is not
                // blocked, so every added entry has isBlocked false.
                val isBlocked = blockedDevices.any { deviceAddress == it.deviceMacId }
                if (!isBlocked) {
                    scannedDevices.add(ScannedBlueToothDeviceModel(device, isBlocked))
                    findViewById<CustomRecyclerView>(R.id.deviceList).setEmptyData(
                        true, getString(R.string.skimmerEmptyText), false
                    )
                }
            } else {
                // Only this branch re-checks for duplicates; the blocked branch relies on the
                // check in filterFoundDevice.
                if (scannedDevices.none { it.bluetoothDevice == device }) {
                    scannedDevices.add(ScannedBlueToothDeviceModel(device, false))
                    findViewById<CustomRecyclerView>(R.id.deviceList).setEmptyData(
                        true, getString(R.string.skimmerEmptyText), false
                    )
                }
            }
        }
        // Runs even when nothing was added.
        adapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        startScan()
    }

    override fun onDeviceClick(device: ScannedBlueToothDeviceModel, position: Int) {}
    @SuppressLint("MissingPermission")
    override fun onDeviceAction(device: ScannedBlueToothDeviceModel, position: Int) {
        // Discovery is stopped before blocking, so no ACTION_FOUND from this scan arrives while
        // the lists change.
        if (bluetoothAdapter?.isDiscovering == true) bluetoothAdapter?.cancelDiscovery()
        BlueToothManagerDatabase.getDatabase(this).getBlueToothDeviceDao().blockDevice(
            BlueToothDeviceModel(
                deviceMacId = device.bluetoothDevice?.address.toString()
            )
        )
        // The database write, this removal and the blockedDevices append below keep the stored and
        // in-memory blocked sets in step until the next startScan reloads them.
        scannedDevices.remove(device)
        device.bluetoothDevice?.address?.let {
            BlueToothDeviceModel(
                deviceMacId = it
            )
        }?.let {
            blockedDevices.add(
                it
            )
        }
        // When the address is non-null, the append above guarantees blockedDevices is non-empty,
        // which startServiceWithStoredInterval requires.
        if (!isServiceRunning(BlueToothManageService::class.java))
            startServiceWithStoredInterval()
        adapter?.notifyDataSetChanged()
    }

    @SuppressLint("MissingPermission")
    private fun releaseDiscovery() {
        if (bluetoothAdapter?.isDiscovering == true) bluetoothAdapter?.cancelDiscovery()
        // unregisterReceiver throws if the receiver is not registered; back press and onDestroy
        // both call this method, so the second call's exception is swallowed here.
        try {
            unregisterReceiver(receiver)
        } catch (_: Exception) {
        }
    }

    /**
     * finish comes first, then the exit transition; discovery is released here and again in
     * onDestroy.
     */
    override fun onBackPressed() {
        finish()
        applyExitTransition()
        releaseDiscovery()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseDiscovery()
    }

    override fun onClick(v: View?) {
        // actionText opens BlockedDeviceActivity, while scanning itself starts from onResume.
        when (v?.id) {
            R.id.actionText -> openBlockedDevices()
            R.id.backButton -> onBackPressed()
        }
    }
}
