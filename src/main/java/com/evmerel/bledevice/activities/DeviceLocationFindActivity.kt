/*
 * Tracks how close one chosen Bluetooth device is by running classic discovery over and over and
 * showing the signal strength of each result that belongs to it. loadTargetDevice turns the
 * address passed in the intent into targetDevice and fills in its name and class icon.
 * registerScanReceiver then listens for found devices and for finished discovery, and starts the
 * first run through findLocation. Each handled target result updates the RSSI text and one of
 * three signal views, then restarts discovery, and each finished run restarts it as well.
 * onBackPressed and onDestroy cancel discovery and drop the receiver.
 */
package com.evmerel.bledevice.activities

import com.evmerel.bledevice.R

import base.BaseActivity

import app.ui.util.extraPassDeviceObject
import app.ui.util.ReceiverRegistrar

import androidx.appcompat.content.res.AppCompatResources

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeviceLocationFindActivity : BaseActivity(), View.OnClickListener {
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Set only by loadTargetDevice from the intent's address; it stays null when there is no
     * adapter.
     */
    var targetDevice: BluetoothDevice? = null
        private set

    /**
     * 0 means no target result has been handled yet.
     */
    var lastScanTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        val bluetoothManager =
            this.getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
        // loadTargetDevice runs before registerScanReceiver so targetDevice is set before any
        // broadcast is compared against it. registerScanReceiver also starts the first discovery
        // run.
        loadTargetDevice()
        setupToolbar()
        registerScanReceiver()
        setupListeners()
    }


    private fun setupListeners() {
        findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btn_end_call).setOnClickListener(this)
    }

    private fun registerScanReceiver() {
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // The filter covers both actions the receiver branches on. Registration goes through
        // ReceiverRegistrar, while onBackPressed and onDestroy unregister directly.
        ReceiverRegistrar.register(this, scanReceiver, filter)
        findLocation()
    }

    private val scanReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothDevice.ACTION_FOUND == action) {

                // Results within 1.5 seconds of the last target reading are skipped
                if (lastScanTime == 0L || System.currentTimeMillis() - lastScanTime > 1500) {
                    // The window test above uses wall-clock milliseconds. With a target hit at 10
                    // 000, a result at 11 200 is skipped because 1 200 is not over 1 500, and one
                    // at 11 600 is read.
                    val device: BluetoothDevice? =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    // A missing reading falls back to -32768, which updateSignalView treats as
                    // below -70, so it shows the low-signal view.
                    val rssi =
                        intent.getShortExtra(
                            BluetoothDevice.EXTRA_RSSI,
                            Short.MIN_VALUE
                        ) /* Default value if RSSI is not found */

                    if (device != null) {
                        // A null targetDevice never matches, so discovery then keeps its current
                        // run until it finishes.
                        if (device.equals(targetDevice)) {
                            findViewById<AppCompatTextView>(R.id.tv_rsi_val).text = rssi.toString()
                            updateSignalView(rssi.toInt())
                            // Discovery is restarted after a target hit, not after results
                            // from other devices.
                            findLocation()
                            // Only a target hit starts the window; results from other devices
                            // don't delay the next reading.
                            lastScanTime = System.currentTimeMillis()
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                // A run that ended without a handled target result is started again.
                findLocation()
            }
        }
    }

    /**
     * Neither the cancel nor the start is awaited, since both are launched on the IO dispatcher in
     * lifecycleScope. The start is posted 200 ms later on the main looper, after the cancel has
     * been launched. When Bluetooth is on, each call ends in one fresh discovery run.
     */
    @SuppressLint("MissingPermission")
    private fun findLocation() {
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter!!.isDiscovering) {
                lifecycleScope.launch(Dispatchers.IO) {
                    bluetoothAdapter?.cancelDiscovery()
                }
            }
        }

        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            // If the adapter is missing or Bluetooth is off when the delay ends, the screen shows
            // a toast and leaves through onBackPressed. That also cancels discovery and
            // unregisters the receiver.
            if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled) {
                lifecycleScope.launch(Dispatchers.IO) {
                    bluetoothAdapter?.startDiscovery()
                }
            } else {
                showToast(getString(R.string.bluetooth_off_message), true)
                this@DeviceLocationFindActivity.onBackPressed()
            }
        }, 200)
    }


    @SuppressLint("MissingPermission")
    private fun loadTargetDevice() {
        // The extra holds the device address as a string, not a device object, and getRemoteDevice
        // builds the device from it.
        val btAddress = intent.getStringExtra(
            extraPassDeviceObject
        )

        val bluetoothManager =
            this.getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
        if (bluetoothAdapter != null) {
            val device: BluetoothDevice? = bluetoothAdapter!!.getRemoteDevice(btAddress)
            if (device != null) {
                targetDevice = device
            }
        }

        if (targetDevice != null) {
            // name.toString() turns a null name into the text "null", so a missing name and an
            // empty name both show N/A in all three labels.
            if (targetDevice?.name.toString() != "null" && targetDevice?.name.toString() != "") {
                findViewById<AppCompatTextView>(R.id.tv_device_name_found).text = targetDevice?.name
                findViewById<AppCompatTextView>(R.id.tv_device_name_message).text = targetDevice?.name
                findViewById<AppCompatTextView>(R.id.tv_finding_device_name).text = targetDevice?.name
            } else {
                findViewById<AppCompatTextView>(R.id.tv_device_name_found).text = "N/A"
                findViewById<AppCompatTextView>(R.id.tv_device_name_message).text = "N/A"
                findViewById<AppCompatTextView>(R.id.tv_finding_device_name).text = "N/A"
            }
        } else {
            findViewById<AppCompatTextView>(R.id.tv_device_name_found).text = "N/A"
            findViewById<AppCompatTextView>(R.id.tv_device_name_message).text = "N/A"
            findViewById<AppCompatTextView>(R.id.tv_finding_device_name).text = "N/A"
        }

        // Picks the icon for the three device image views from the major class. A major class not
        // listed here, or a null device, leaves those views as the layout set them.
        when (targetDevice?.bluetoothClass?.majorDeviceClass) {
            BluetoothClass.Device.Major.AUDIO_VIDEO -> setDeviceIcon(
                AppCompatResources.getDrawable(this, R.drawable.ic_audio_video)
            )

            BluetoothClass.Device.Major.COMPUTER -> setDeviceIcon(
                AppCompatResources.getDrawable(this, R.drawable.ic_computer)
            )

            BluetoothClass.Device.Major.HEALTH -> setDeviceIcon(
                AppCompatResources.getDrawable(this, R.drawable.ic_health)
            )

            BluetoothClass.Device.Major.PERIPHERAL -> setDeviceIcon(
                AppCompatResources.getDrawable(this, R.drawable.ic_peripheral)
            )

            BluetoothClass.Device.Major.PHONE -> setDeviceIcon(
                AppCompatResources.getDrawable(this, R.drawable.ic_phone)
            )

            BluetoothClass.Device.Major.WEARABLE -> setDeviceIcon(
                AppCompatResources.getDrawable(this, R.drawable.ic_wearable)
            )

            BluetoothClass.Device.Major.TOY -> setDeviceIcon(
                AppCompatResources.getDrawable(this, R.drawable.ic_toy)
            )

            BluetoothClass.Device.Major.NETWORKING -> setDeviceIcon(
                AppCompatResources.getDrawable(this, R.drawable.ic_networking)
            )

            BluetoothClass.Device.Major.UNCATEGORIZED -> setDeviceIcon(
                AppCompatResources.getDrawable(this, R.drawable.ic_bluetooth_logo)
            )
        }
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
        findViewById<AppCompatTextView>(R.id.tv_screen_title).text = getString(R.string.find_device)
    }

    /**
     * Runs the exit transition after finishing, then cancels any running discovery and unregisters
     * the receiver. onDestroy unregisters the same receiver again.
     */
    @SuppressLint("MissingPermission")
    override fun onBackPressed() {
        super.onBackPressed()
        applyExitTransition()
        lifecycleScope.launch(Dispatchers.IO) {
            bluetoothAdapter?.cancelDiscovery()
        }
        // unregisterReceiver throws for a receiver that is not registered. The empty catch absorbs
        // that when this runs after an earlier unregister.
        try {
            unregisterReceiver(scanReceiver)
        } catch (ignored: Exception) {

        }
    }

    /**
     * The back icon and the end button both leave the screen through the same onBackPressed path.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                onBackPressed()
            }

            R.id.btn_end_call -> {
                onBackPressed()
            }
        }
    }

    override fun getLayoutResId(): Int? {
        return R.layout.activity_device_location_find
    }

    /**
     * One drawable goes into the header image and both signal images, so all three show the same
     * device icon.
     */
    private fun setDeviceIcon(drawable: Drawable?) {
        findViewById<AppCompatImageView>(R.id.iv_device_on_header).setImageDrawable(drawable)
        findViewById<AppCompatImageView>(R.id.iv_device_on_first_signal).setImageDrawable(drawable)
        findViewById<AppCompatImageView>(R.id.iv_device_on_second_signal).setImageDrawable(drawable)

    }

    override fun onDestroy() {
        super.onDestroy()
        // When onBackPressed ran first, the receiver is already gone here and the throw is
        // absorbed.
        try {
            unregisterReceiver(scanReceiver)
        } catch (ignored: Exception) {

        }
    }


    /**
     * Maps an RSSI in dBm to one of three views, checked in order: -1 to -50 is strong, -50 to -70
     * is medium, and below -70 is low. -50 passes the first two tests but shows as strong because
     * that branch comes first. For example, -65 is medium and -82 is low.
     */
    private fun updateSignalView(rssi: Int) {
        if (-1 >= rssi && rssi >= -50) {
            findViewById<AppCompatTextView>(R.id.tv_signal_status).text = getString(R.string.strong_signal)
            findViewById<LinearLayout>(R.id.include_first_signal).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.include_second_signal).visibility = View.GONE
            findViewById<LinearLayout>(R.id.include_third_signal).visibility = View.GONE
        } else if (-50 >= rssi && rssi >= -70) {
            findViewById<AppCompatTextView>(R.id.tv_signal_status).text = getString(R.string.medium_signal)
            findViewById<LinearLayout>(R.id.include_first_signal).visibility = View.GONE
            findViewById<LinearLayout>(R.id.include_second_signal).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.include_third_signal).visibility = View.GONE
        } else if (-70 > rssi) {
            findViewById<AppCompatTextView>(R.id.tv_signal_status).text = getString(R.string.low_signal)
            findViewById<LinearLayout>(R.id.include_first_signal).visibility = View.GONE
            findViewById<LinearLayout>(R.id.include_second_signal).visibility = View.GONE
            findViewById<LinearLayout>(R.id.include_third_signal).visibility = View.VISIBLE
        }
    }
}
