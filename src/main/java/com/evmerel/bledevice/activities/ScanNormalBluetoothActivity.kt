/*
 * Runs classic Bluetooth discovery and lists each unbonded device whose major device class matches
 * a selected filter group, flagging devices stored as blocked in the local database. onCreate
 * builds the adapter over scannedDevices, seeds the filter groups, fetches the adapter, then
 * registers the receiver and starts a scan. The receiver sends found devices through
 * addFoundDevice and setCurrentDevice into scannedDevices, and bond changes through
 * updatePairingState. Each change to scannedDevices is made in place and followed by an adapter
 * notify, because the adapter holds that same list. The detail and filter screens return results
 * through launchers that patch the list or replace the filters and rescan.
 */
package com.evmerel.bledevice.activities

import app.bluetooth.ui.DeviceListAdapter
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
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
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Lifecycle
import base.BaseActivity
import com.airbnb.lottie.LottieAnimationView
import com.common.module.view.CustomRecyclerView
import com.evmerel.bledevice.R
import com.evmerel.bledevice.datalayers.database.BlueToothManagerDatabase
import com.evmerel.bledevice.datalayers.models.BlueToothDeviceModel
import com.evmerel.bledevice.datalayers.models.FilterDeviceModel
import com.evmerel.bledevice.datalayers.models.ScannedBlueToothDeviceModel
import app.ui.util.extraArrayList
import app.ui.util.extraArrayListChange
import app.ui.util.extraBundle
import app.ui.util.extraDeviceAddress
import app.ui.util.extraDeviceBlockState
import app.ui.util.extraDeviceBondState
import app.ui.util.extraDeviceName
import app.ui.util.extraDeviceType
import app.ui.util.extraListChange
import app.ui.util.extraPassDeviceObject
import interfaces.DeviceActionListener
import runner.DelayedRunner

/**
 * Screen that is both the click target for the toolbar views and the DeviceActionListener for the
 * list rows, so row taps arrive in onDeviceClick and onDeviceAction.
 */
class ScanNormalBluetoothActivity : BaseActivity(), DeviceActionListener, View.OnClickListener {

    /**
     * Set from the BluetoothManager before the first scan. A null or disabled adapter makes
     * startScan and the row handlers show the Bluetooth-off toast instead of acting.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var deviceAdapter: DeviceListAdapter? = null
    /**
     * Scratch state written by setCurrentDevice just before it builds a list entry; it is not read
     * anywhere else.
     */
    private var currentDevice: BluetoothDevice? = null
    private var currentDeviceBlocked = false
    /**
     * Read and written only in setPairingMode; a second bonded event that lands while it is true
     * skips the delayed reset block.
     */
    private var busy = false
    /**
     * Reloaded from the database on every startScan, so a device blocked on the detail screen is
     * flagged from the next scan onward.
     */
    private var blockedDevices: ArrayList<BlueToothDeviceModel> = ArrayList()
    /**
     * Same instance passed to DeviceListAdapter in initSeparateDeviceList; it must be cleared and
     * filled in place, never reassigned, or the adapter would keep showing the old list.
     */
    private var scannedDevices: ArrayList<ScannedBlueToothDeviceModel> = ArrayList()
    /**
     * Filled by addFilterGroups and replaced wholesale by the list the filter screen returns.
     */
    private var filterDevices: ArrayList<FilterDeviceModel> = ArrayList()

    //---filter Screen launcher---//
    private val filterLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // The filter screen signals an edit with extraListChange; without it the current
            // filters and results are kept and no rescan happens.
            val intent = result.data
            if (intent?.getBooleanExtra(extraListChange, false) == true) {
                filterDevices = result.data?.getSerializableExtra(extraArrayListChange)
                        as ArrayList<FilterDeviceModel>
                // Rescan so the old results, built under the previous filters, are dropped and
                // devices are matched against the new selection.
                startScan()
            }
        }

    }

    //---Broadcast receiver---//
    private val scanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    // Made visible here and hidden again only in the finished branch, so the
                    // animation spans the whole discovery run.
                    findViewById<LottieAnimationView>(R.id.iv_scanAnimation).visibility = View.VISIBLE
                    val animation = AnimationUtils.loadAnimation(
                        context, R.anim.zoom_in
                    )
                    findViewById<LottieAnimationView>(R.id.iv_scanAnimation).startAnimation(animation)
                }
                BluetoothDevice.ACTION_FOUND -> {
                    addFoundDevice(intent)
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    val animation = AnimationUtils.loadAnimation(
                        context, R.anim.zoom_out
                    )
                    findViewById<LottieAnimationView>(R.id.iv_scanAnimation).startAnimation(animation)
                    // The 300 ms delay lets the zoom_out animation play before the view is removed
                    // from the layout.
                    Handler(Looper.getMainLooper()).postDelayed({
                        findViewById<LottieAnimationView>(R.id.iv_scanAnimation).visibility = View.GONE
                    }, 300)
                    // Same call and arguments as in setCurrentDevice; startScan and
                    // showEmptyMessage pass the opposite pair of flags.
                    findViewById<CustomRecyclerView>(R.id.rv_scanned_result).setEmptyData(
                        true,
                        getString(R.string.list_is_empty),
                        false
                    )

                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    updatePairingState(intent)
                }
            }
        }
    }

    //---detail screen launcher---//
    private val detailLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            // The extras are read with a default of false, so these values are null only when the
            // result carries no data intent.
            val isBlocked = result.data?.getBooleanExtra(extraDeviceBlockState, false)
            val address = result.data?.getStringExtra(extraPassDeviceObject)
            val bonded = result.data?.getBooleanExtra(extraDeviceBondState, false)
            // Rows are matched by address string and the loop does not break, so every entry with
            // that address is updated.
            for (i in scannedDevices.indices) {
                if (scannedDevices[i].bluetoothDevice?.address.equals(address)) {
                    if (isBlocked != null) {
                        scannedDevices[i].isBlocked = isBlocked
                    }
                    if (bonded != null) {
                        scannedDevices[i].isPaired = bonded
                    }
                }
            }
            // The whole list is refreshed because the index of the changed row is not tracked.
            deviceAdapter?.notifyDataSetChanged()
        }
    }

    override fun getLayoutResId(): Int? {
        return R.layout.activity_scan_normal_bluetooth
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initComponents()
    }

    /**
     * The order matters: refreshBluetoothAdapter and addFilterGroups must run before
     * registorScanReceiver, because that call starts the first scan. With no adapter the scan
     * would only toast, and with no filters addFoundDevice would accept nothing.
     */
    private fun initComponents() {
        //---initialize---//
        initSeparateDeviceList()
        setPaddings()
        addFilterGroups()
        refreshBluetoothAdapter()
        registorScanReceiver()
        initBluetoothAdapter()
        setClickListeners()
        showEmptyMessage()

    }

    //---Initialize recyclerView & then set adapter---//
    private fun initSeparateDeviceList() {
        // Receives scannedDevices by reference, which is why the rest of the class only mutates
        // that list and then notifies.
        deviceAdapter = DeviceListAdapter(this, this, scannedDevices, true, null)
        findViewById<CustomRecyclerView>(R.id.rv_scanned_result).adapter = deviceAdapter
    }

    //---All IconView Click Events---//
    private fun setClickListeners() {
        findViewById<AppCompatTextView>(R.id.tvMenuTextOne).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.iv_menuItemOne).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.iv_backArrow).setOnClickListener(this)
    }

    //---refresh Bluetooth Adapter---//
    private fun refreshBluetoothAdapter() {
        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
    }

    //---set Pairing mode ---//
    private fun setPairingMode(scannedBlueToothDeviceModel: ScannedBlueToothDeviceModel) {
        //---Mark item as paired---//
        scannedBlueToothDeviceModel.isPaired = true
        //---bondState: pairingMode tag value---//
        scannedBlueToothDeviceModel.pairingMode = getString(R.string.paired)
        deviceAdapter?.notifyDataSetChanged()
        Handler(Looper.getMainLooper()).postDelayed({
            //---Null the pairingMode tag value---//
            scannedBlueToothDeviceModel.pairingMode = null
            //---notify adapter data---//
            deviceAdapter?.notifyDataSetChanged()
            // When the screen is at least RESUMED, busy is set and the block that clears it is
            // handed to DelayedRunner with 800. Otherwise busy is cleared at once, so it does not
            // stay set while the screen is paused.
            if (!busy) {
                busy = true
                //---Determines if this lifecycle is currently at least in the given state.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    DelayedRunner.runDelayed(this, 800) {
                        busy = false
                    }
                } else {
                    busy = false
                }
            }
        }, 1000)

    }

    //---Initialize bluetooth Adapter---//
    private fun initBluetoothAdapter() {
        bluetoothAdapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    //---Call All Received Broadcast Events---//
    private fun registorScanReceiver() {
        // Bond-state changes are included so pairing started from a row tap can be followed in the
        // list while discovery is running.
        val intentFilter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        registerReceiver(scanReceiver, intentFilter)
        // The scan starts only after registration, so the DISCOVERY_STARTED broadcast for this run
        // reaches the receiver.
        startScan()
    }

    //---Set Paddings StatusBar Items---//
    private fun setPaddings() {
        applyStatusBarStyle()
        findViewById<View>(R.id.tbBottomSheet).setPadding(0, getStatusBarHeight(this), 0, 0)
        findViewById<AppCompatImageView>(R.id.iv_backArrow).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvMenuTextOne).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvMenuTextOne).text = getString(R.string.resume_pause)
        findViewById<AppCompatImageView>(R.id.iv_menuItemOne).setVisibility(View.VISIBLE)
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.scanned_devices_list)
    }

    //---add Device List Filter Items---//
    private fun addFilterGroups() {
        // Each deviceType is a major device class value compared against
        // BluetoothClass.majorDeviceClass. All groups start selected, so the first scan shows
        // every class listed here.
        filterDevices.add(
            FilterDeviceModel(
                R.drawable.ic_placeholder,
                getString(R.string.computer_group), true, BluetoothClass.Device.Major.COMPUTER
            )
        )
        filterDevices.add(
            FilterDeviceModel(
                R.drawable.ic_laptop_icon,
                getString(R.string.phone_group), true, BluetoothClass.Device.Major.PHONE
            )
        )
        filterDevices.add(
            FilterDeviceModel(
                R.drawable.ic_wifi_router_icon,
                getString(R.string.health_group), true, BluetoothClass.Device.Major.HEALTH
            )
        )
        filterDevices.add(
            FilterDeviceModel(
                R.drawable.ic_webcam,
                getString(R.string.wearable_group), true, BluetoothClass.Device.Major.WEARABLE
            )
        )
        filterDevices.add(
            FilterDeviceModel(
                R.drawable.ic_headphones,
                getString(R.string.audio_group), true, BluetoothClass.Device.Major.AUDIO_VIDEO
            )
        )
        filterDevices.add(
            FilterDeviceModel(
                R.drawable.ic_watch,
                getString(R.string.peripheral_group), true, BluetoothClass.Device.Major.PERIPHERAL
            )
        )
        filterDevices.add(
            FilterDeviceModel(
                R.drawable.ic_joystick,
                getString(R.string.toy_group), true, BluetoothClass.Device.Major.TOY
            )
        )
        filterDevices.add(
            FilterDeviceModel(
                R.drawable.ic_printer,
                getString(R.string.networking_group), true, BluetoothClass.Device.Major.NETWORKING
            )
        )
        filterDevices.add(
            FilterDeviceModel(
                R.drawable.ic_apps,
                getString(R.string.unknown_group), true, BluetoothClass.Device.Major.UNCATEGORIZED
            )
        )
    }

    //---Get Found Broadcast Event Related Device Item
    @SuppressLint("MissingPermission")
    private fun addFoundDevice(intent: Intent) {
        val bluetoothDevice = intent.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE)
        // Devices already bonded are left out of the scan list, so only devices that can still be
        // paired appear.
        if (bluetoothDevice?.bondState == BluetoothDevice.BOND_BONDED) {
            return
        }
        // The group types are distinct major classes, so at most one group matches a given device.
        // A device with no BluetoothClass matches none and is dropped.
        for (filter in filterDevices) {
            if (filter.isSelect && bluetoothDevice != null) {
                val bluetoothClass = bluetoothDevice.bluetoothClass
                if (bluetoothClass != null
                    && filter.deviceType == bluetoothClass.majorDeviceClass
                ) {
                    //---Check for list empty or not available device is there---//
                    if (scannedDevices.isEmpty()) {
                        setCurrentDevice(bluetoothDevice)
                    } else {
                        // ACTION_FOUND can fire more than once for the same device during one run.
                        // This check uses BluetoothDevice equality, which compares addresses, so
                        // each device is listed once.
                        var flag = false
                        for (model in scannedDevices) {
                            if (model.bluetoothDevice == bluetoothDevice) {
                                flag = true
                                break
                            }
                        }
                        if (!flag) {
                            setCurrentDevice(bluetoothDevice)
                        }
                    }
                }
            }
        }
        // Called even when nothing was added, for example when the extra is null or no filter
        // matches.
        deviceAdapter?.notifyDataSetChanged()
    }

    //---Start Scanning Normal Devices---//
    @SuppressLint("MissingPermission")
    private fun startScan() {
        // If Bluetooth is off, the toast is shown and the current list and any discovery in
        // progress are left as they are.
        if (bluetoothAdapter == null || !bluetoothAdapter!!.isEnabled) {
            showToast(getString(R.string.bluetooth_off_message), isToast = true)
        } else {
            loadBlockedDevices()
            // Clearing before discovery restarts drops results from an earlier run or from other
            // filters. Example: with groups PHONE and AUDIO_VIDEO deselected, a rescan rebuilds
            // the list without those devices.
            scannedDevices.clear()
            deviceAdapter?.notifyDataSetChanged()
            //---To Cancel-StartDiscovery---
            if (bluetoothAdapter != null && bluetoothAdapter!!.isDiscovering) {
                bluetoothAdapter?.cancelDiscovery()
            }
            // The 500 ms delay gives the cancellation time to finish before startDiscovery is
            // called again.
            Handler(Looper.getMainLooper()).postDelayed({
                findViewById<CustomRecyclerView>(R.id.rv_scanned_result).setEmptyData(false, getString(R.string.list_is_empty), true)
                bluetoothAdapter?.startDiscovery()
            }, 500)
        }
    }

    /**
     * Blocked rows only toast and paired rows open the detail screen. Unpaired rows ask the device
     * to bond, and the progress then arrives as ACTION_BOND_STATE_CHANGED broadcasts handled in
     * updatePairingState.
     */
    @SuppressLint("MissingPermission", "NewApi")
    override fun onDeviceClick(device: ScannedBlueToothDeviceModel, index: Int) {
        if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled) {
            if (device.isBlocked) {
                showToast("${device.bluetoothDevice?.name} is Blocked", true)
            } else {
                //---Check connected device already bonded or not---//
                //---Open details of already bonded device---//
                if (device.isPaired) {
                    detailLauncher.launch(
                        Intent(
                            this,
                            DeviceDetailActivity::class.java
                        ).apply {
                            // The name shown falls back from alias to name to the N_A string; a
                            // null or empty value moves to the next choice.
                            putExtra(
                                extraDeviceName,
                                if (!device.bluetoothDevice?.alias.isNullOrEmpty()) device.bluetoothDevice?.alias
                                else if (!device.bluetoothDevice?.name.isNullOrEmpty()) device.bluetoothDevice?.name
                                else getString(R.string.N_A)
                            )
                            putExtra(extraDeviceAddress, device.bluetoothDevice?.address)
                            putExtra(
                                extraDeviceType,
                                device.bluetoothDevice?.bluetoothClass?.majorDeviceClass
                            )
                            putExtra(extraDeviceBlockState, device.isBlocked)
                            putExtra(extraDeviceBondState, device.isPaired)
                        }
                    )
                } else {
                    //---Pairing unbondDevice---//
                    try {
                        // createBond is looked up and called by reflection. Any exception,
                        // including one from the !! on a null device, is caught and the row is
                        // left unchanged.
                        device.bluetoothDevice!!.javaClass
                            .getMethod("createBond")
                            .invoke(device.bluetoothDevice)
                        deviceAdapter?.notifyItemChanged(index)
                    } catch (ex: Exception) {
                        // pairing request failed; the item stays unpaired
                    }
                }
            }
        } else {
            showToast(getString(R.string.bluetooth_off_message), isToast = true)
        }
    }

    //---Implement Device List UI Click Event---//
    @SuppressLint("MissingPermission", "NewApi")
    override fun onDeviceAction(device: ScannedBlueToothDeviceModel, index: Int) {
        //---Check Bluetooth Is Enable or Not---//
        if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled) {
            // Unlike onDeviceClick, this opens the detail screen for any row, whether it is
            // blocked, paired or neither.
            detailLauncher.launch(
                Intent(
                    this,
                    DeviceDetailActivity::class.java
                ).apply {
                    putExtra(
                        extraDeviceName,
                        if (!device.bluetoothDevice?.alias.isNullOrEmpty())
                            device.bluetoothDevice?.alias
                        else if (!device.bluetoothDevice?.name.isNullOrEmpty())
                            device.bluetoothDevice?.name
                        else
                            getString(R.string.N_A)
                    )
                    putExtra(extraDeviceAddress, device.bluetoothDevice?.address)
                    putExtra(
                        extraDeviceType, device.bluetoothDevice?.bluetoothClass
                            ?.majorDeviceClass
                    )
                    putExtra(extraDeviceBlockState, device.isBlocked)
                    putExtra(extraDeviceBondState, device.isPaired)
                }
            )
        } else {
            showToast(getString(R.string.bluetooth_off_message), isToast = true)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super.onBackPressed, so the exit transition applies to the finish it
        // triggers.
        applyExitTransition()
    }

    private fun showEmptyMessage() {
        // Binds tvEmpty as the list's empty view before any results arrive.
        findViewById<CustomRecyclerView>(R.id.rv_scanned_result).setEmptyView(
            findViewById(R.id.tvEmpty)
        )
        findViewById<CustomRecyclerView>(R.id.rv_scanned_result).setEmptyData(
            false,
            getString(R.string.list_is_empty),
            true
        )
    }

    //---load blocked Device---//
    private fun loadBlockedDevices() {
        // The clear affects only the previous list; the field is then pointed at the list the DAO
        // returns.
        blockedDevices.clear()
        val database: BlueToothManagerDatabase =
            BlueToothManagerDatabase.getDatabase(this)
        blockedDevices = database.getBlueToothDeviceDao().getAllBlockDevice() as ArrayList<BlueToothDeviceModel>
    }

    @SuppressLint("MissingPermission")
    override fun onDestroy() {
        super.onDestroy()
        // Discovery is cancelled here because it belongs to the system adapter and would otherwise
        // keep running after this screen closes.
        filterDevices.clear()
        if (bluetoothAdapter != null && bluetoothAdapter!!.isDiscovering)
            bluetoothAdapter?.cancelDiscovery()
        try {
            // Wrapped in try because unregisterReceiver throws when the receiver is not
            // registered.
            unregisterReceiver(scanReceiver)
        } catch (e: Exception) {
            // receiver was not registered
        }
    }

    private fun setCurrentDevice(mBluetoothDevice: BluetoothDevice) {
        findViewById<CustomRecyclerView>(R.id.rv_scanned_result).setEmptyData(
            true,
            getString(R.string.list_is_empty),
            false
        )
        // The result is blocked only if some entry's deviceMacId equals the device address.
        // Example: blocked list [A, B] and device B. The first pass sets false, the second sets
        // true and breaks, so the row is flagged blocked.
        if (blockedDevices.size > 0) {
            for (model in blockedDevices) {
                if (mBluetoothDevice.address == model.deviceMacId) {
                    currentDeviceBlocked = true
                    currentDevice = mBluetoothDevice
                    break
                } else {
                    currentDevice = mBluetoothDevice
                    currentDeviceBlocked = false
                }
            }
        } else {
            currentDevice = mBluetoothDevice
            currentDeviceBlocked = false

        }
        // The entry is appended with isPaired at its default, since bonded devices never reach
        // this point.
        scannedDevices.add(ScannedBlueToothDeviceModel(currentDevice, currentDeviceBlocked))

    }

    private fun updatePairingState(intent: Intent) {
        val bluetoothDevice = intent.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE)
        // ERROR is the default, so a broadcast without a bond state falls through to the else
        // branch.
        val bondState = intent.getIntExtra(
            BluetoothDevice.EXTRA_BOND_STATE,
            BluetoothDevice.ERROR
        )
        when (bondState) {
            BluetoothDevice.BOND_BONDING -> {
                for (model in scannedDevices) {
                    if (bluetoothDevice == model.bluetoothDevice) {
                        model.pairingMode = getString(R.string.pairing)
                        deviceAdapter?.notifyDataSetChanged()
                    }
                }
            }
            BluetoothDevice.BOND_BONDED -> {
                for (model in scannedDevices) {
                    if (bluetoothDevice == model.bluetoothDevice) {
                        // Every entry for this device gets setPairingMode, which sets isPaired, so
                        // a later tap opens the detail screen instead of bonding again.
                        setPairingMode(model)
                    }
                }

            }
            else -> {
                // Reached for BOND_NONE, for instance after a failed or rejected pairing, and for
                // the ERROR default. The row is marked unpaired, and the error tag is shown for
                // 1000 ms.
                for (model in scannedDevices) {
                    if (bluetoothDevice == model.bluetoothDevice) {
                        model.isPaired = false
                        model.pairingMode = getString(R.string.error)
                        deviceAdapter?.notifyDataSetChanged()
                        Handler(Looper.getMainLooper()).postDelayed({
                            model.pairingMode = null
                            deviceAdapter?.notifyDataSetChanged()
                        }, 1000)
                    }
                }
            }}}

    //---Click Action of All Items---//
    override fun onClick(view: View?) {
        when (view?.id) {
            // Restarts discovery from scratch through startScan, which clears the list.
            R.id.tvMenuTextOne -> startScan()
            R.id.iv_menuItemOne -> {
                val intent = Intent(this, FilterDeviceActivityActivity::class.java)
                val bundle = Bundle()
                // The current filter list is sent inside a bundle. The edited list comes back
                // through filterLauncher, which replaces filterDevices and rescans.
                bundle.putSerializable(
                    extraArrayList, filterDevices
                )
                intent.putExtra(extraBundle, bundle)
                filterLauncher.launch(intent)
            }
            R.id.iv_backArrow -> onBackPressed()
        }
    }
}
