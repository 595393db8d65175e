/*
 * Shows one device from its intent extras and lets the user block or unblock it, rename it, or
 * open DeviceLocationFindActivity for its address. Block changes go to the database through the
 * DAO, and a rename goes to the system Bluetooth alias. Each change then passes through showState,
 * which redraws the labels and rewrites the result intent, so closing the screen needs no extra
 * step.
 */
package com.evmerel.bledevice.activities

import android.annotation.SuppressLint
import android.app.Dialog
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import app.ui.util.extraDeviceAddress
import app.ui.util.extraDeviceBlockState
import app.ui.util.extraDeviceBondState
import app.ui.util.extraDeviceName
import app.ui.util.extraDeviceType
import app.ui.util.extraPassDeviceObject
import app.ui.util.showBlockDeviceDialog
import app.ui.util.showSaveNameDialog
import base.BaseActivity
import com.evmerel.bledevice.R
import com.evmerel.bledevice.datalayers.database.BlueToothManagerDatabase
import com.evmerel.bledevice.datalayers.models.BlueToothDeviceModel
import listeners.BlockDeviceCallback
import listeners.SaveNameCallback

/**
 * One scanned device: its name, address, class, block and bond state. Block, Unblock, Rename and
 * Find act on it, and the block and bond state go back to the scan as the result.
 */
class DeviceDetailActivity : BaseActivity(), View.OnClickListener, BlockDeviceCallback, SaveNameCallback {
    /**
     * Working copies of the intent extras. The click and callback methods change them, and
     * showState reads them.
     */
    private var name = ""
    private var address = ""
    private var isBlocked = false
    private var isBonded = false

    override fun getLayoutResId(): Int? = R.layout.activity_device_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing string extras become empty strings and missing booleans become false, so the
        // screen never holds null.
        name = intent.getStringExtra(extraDeviceName).orEmpty()
        address = intent.getStringExtra(extraDeviceAddress).orEmpty()
        isBlocked = intent.getBooleanExtra(extraDeviceBlockState, false)
        isBonded = intent.getBooleanExtra(extraDeviceBondState, false)
        findViewById<AppCompatTextView>(R.id.tvDetailAddress).text = address
        // A missing type extra reads as -1, which matches no class and shows unknown_group.
        findViewById<AppCompatTextView>(R.id.tvDetailType).text = getString(typeName(intent.getIntExtra(extraDeviceType, -1)))
        for (id in intArrayOf(R.id.btnBlock, R.id.btnRename, R.id.btnFind, R.id.iv_back)) {
            findViewById<View>(id).setOnClickListener(this)
        }
        showState()
    }

    /**
     * UNCATEGORIZED has no branch of its own, so it shares unknown_group with unlisted values.
     */
    private fun typeName(majorClass: Int): Int = when (majorClass) {
        BluetoothClass.Device.Major.COMPUTER -> R.string.computer_group
        BluetoothClass.Device.Major.PHONE -> R.string.phone_group
        BluetoothClass.Device.Major.HEALTH -> R.string.health_group
        BluetoothClass.Device.Major.WEARABLE -> R.string.wearable_group
        BluetoothClass.Device.Major.AUDIO_VIDEO -> R.string.audio_group
        BluetoothClass.Device.Major.PERIPHERAL -> R.string.peripheral_group
        BluetoothClass.Device.Major.TOY -> R.string.toy_group
        BluetoothClass.Device.Major.NETWORKING -> R.string.networking_group
        else -> R.string.unknown_group
    }

    private fun showState() {
        findViewById<AppCompatTextView>(R.id.tvDetailName).text = name
        findViewById<AppCompatTextView>(R.id.tvDetailBlockState).text =
            getString(if (isBlocked) R.string.blocked else R.string.not_blocked)
        findViewById<AppCompatTextView>(R.id.tvDetailBondState).text =
            getString(if (isBonded) R.string.paired else R.string.not_paired)
        findViewById<AppCompatButton>(R.id.btnBlock).text =
            getString(if (isBlocked) R.string.unblock else R.string.block)
        // Set on every redraw, so the result already holds the current state without any work on
        // back or finish.
        setResult(
            RESULT_OK, Intent().putExtra(extraDeviceBlockState, isBlocked)
                .putExtra(extraPassDeviceObject, address).putExtra(extraDeviceBondState, isBonded)
        )
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnBlock -> if (isBlocked) {
                // Unblocking needs no confirmation. The DAO call takes only the address, and the
                // screen updates at once.
                BlueToothManagerDatabase.getDatabase(this).getBlueToothDeviceDao().unblockDevice(address)
                isBlocked = false
                showState()
            } else {
                // Blocking waits for the dialog, and the state changes only when onBlockConfirmed
                // runs.
                showBlockDeviceDialog(this, name, address)
            }
            // The rename dialog starts from the current name, and onSaveName receives its field
            // and dialog.
            R.id.btnRename -> showSaveNameDialog(this, name)
            R.id.btnFind -> openActivity(
                Intent(this, DeviceLocationFindActivity::class.java).putExtra(extraPassDeviceObject, address)
            )
            R.id.iv_back -> onBackPressed()
        }
    }

    override fun onBlockConfirmed() {
        BlueToothManagerDatabase.getDatabase(this).getBlueToothDeviceDao()
            .blockDevice(BlueToothDeviceModel(deviceMacId = address))
        isBlocked = true
        showState()
    }

    @SuppressLint("MissingPermission", "NewApi")
    override fun onSaveName(rename: AppCompatEditText, dialog: Dialog) {
        // The new name is kept even when no adapter is available and the alias call is skipped.
        name = rename.text.toString()
        (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter?.getRemoteDevice(address)?.setAlias(name)
        showState()
        dialog.dismiss()
    }
}
