/*
 * Turns each scanned device model into a device_item row showing a class icon, a display name, the
 * pairing mode or address, a blocked marker and a paired or unpaired background. Views are looked
 * up again on every bind, and each of these properties is written in both of its cases, so
 * recycled rows carry nothing over. Taps go through three private handlers to the
 * DeviceActionListener, each with the model and the position it was bound at. The list is the
 * caller's own ArrayList: the caller changes it and notifies the adapter.
 */
package app.bluetooth.ui

import interfaces.DeviceActionListener
import android.annotation.SuppressLint
import android.bluetooth.BluetoothClass
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.evmerel.bledevice.R
import com.evmerel.bledevice.datalayers.models.ScannedBlueToothDeviceModel

/**
 * Binds each scanned device to a device_item row. showRemoveButton picks between a remove button
 * plus row click, and a placeholder text that is clickable.
 */
class DeviceListAdapter(
    private val context: Context,
    private val listener: DeviceActionListener,
    private val lstScanDevice: ArrayList<ScannedBlueToothDeviceModel>,
    private val showRemoveButton: Boolean,
    private val placeholderText: String?
) : RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder>() {
    /**
     * Holds no cached views, so every bind looks its views up again with findViewById.
     */
    class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Read straight from the shared list, so RecyclerView sees a new count only after the owner
     * changes the list and notifies.
     */
    override fun getItemCount(): Int = lstScanDevice.size

    /**
     * Lint is silenced for the device name, alias and class reads. The caller must hold the
     * Bluetooth permission, and alias needs API 30.
     */
    @SuppressLint("MissingPermission", "NewApi")
    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        // The position is valid for the list as it stood when RecyclerView asked for this bind.
        val device = lstScanDevice[position]
        // Each listed major class sets its icon. Any other class, or a null device or class, gets
        // the layout's uncategorized icon, so a recycled row drops the previous device's icon.
        when (device.bluetoothDevice?.bluetoothClass?.majorDeviceClass) {
            BluetoothClass.Device.Major.AUDIO_VIDEO -> holder.itemView.findViewById<AppCompatImageView>(R.id.deviceIcon)
                .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.audio_video))

            BluetoothClass.Device.Major.COMPUTER -> holder.itemView.findViewById<AppCompatImageView>(R.id.deviceIcon)
                .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.computer))

            BluetoothClass.Device.Major.HEALTH -> holder.itemView.findViewById<AppCompatImageView>(R.id.deviceIcon)
                .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.health))

            // Listed on its own but draws the same icon as the else branch.
            BluetoothClass.Device.Major.UNCATEGORIZED -> holder.itemView.findViewById<AppCompatImageView>(R.id.deviceIcon)
                .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.uncategorized))

            BluetoothClass.Device.Major.NETWORKING -> holder.itemView.findViewById<AppCompatImageView>(R.id.deviceIcon)
                .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.networking))

            BluetoothClass.Device.Major.PERIPHERAL -> holder.itemView.findViewById<AppCompatImageView>(R.id.deviceIcon)
                .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.peripheral))

            BluetoothClass.Device.Major.PHONE -> holder.itemView.findViewById<AppCompatImageView>(R.id.deviceIcon)
                .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.phone))

            BluetoothClass.Device.Major.TOY -> holder.itemView.findViewById<AppCompatImageView>(R.id.deviceIcon)
                .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.toy))

            BluetoothClass.Device.Major.WEARABLE -> holder.itemView.findViewById<AppCompatImageView>(R.id.deviceIcon)
                .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.wearable))

            else -> holder.itemView.findViewById<AppCompatImageView>(R.id.deviceIcon)
                .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.uncategorized))
        }
        // The remove button and the placeholder both report through onDeviceAction. A row click
        // reaches onDeviceClick only when the remove button is shown.
        if (showRemoveButton) {
            // showRemoveButton is fixed for the adapter's life, so its rows always take this
            // branch or always take the other one. The view of the unused branch keeps the
            // visibility it was inflated with.
            holder.itemView.findViewById<AppCompatImageView>(R.id.removeButton).visibility =
                View.VISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.removeButton)
                .setOnClickListener {
                    // Uses the position captured at bind time, not the holder's current adapter
                    // position.
                    onRemoveClick(device, position, it)
                }
            // Set only in this branch. Rows of a placeholder adapter never get a row listener, and
            // because they never take this branch, recycling cannot leave one behind.
            holder.itemView.setOnClickListener {
                onItemClick(
                    device, position, it
                )
            }
        } else {
            // Made visible on every bind, so the placeholder appears even if the inflated row
            // starts it hidden.
            holder.itemView.findViewById<AppCompatTextView>(R.id.placeholder).visibility =
                View.VISIBLE
            // A null placeholderText leaves the text view empty.
            holder.itemView.findViewById<AppCompatTextView>(R.id.placeholder).text =
                placeholderText
            // The listener is replaced on each bind, so it always carries the model that is bound
            // now.
            holder.itemView.findViewById<AppCompatTextView>(R.id.placeholder).setOnClickListener {
                onPlaceholderClick(device, position, it)
            }
        }

        // The name falls back from alias to name to the unknownDevice string. An empty string
        // counts as missing.
        if (device.bluetoothDevice?.alias.isNullOrEmpty().not()) {
            // Example: an alias of "" and a name of "Phone" shows Phone. A null bluetoothDevice
            // fails both checks through the safe calls.
            holder.itemView.findViewById<AppCompatTextView>(R.id.deviceName).text =
                device.bluetoothDevice?.alias
        } else if (device.bluetoothDevice?.name.isNullOrEmpty().not()) {
            holder.itemView.findViewById<AppCompatTextView>(R.id.deviceName).text =
                device.bluetoothDevice?.name
        } else {
            holder.itemView.findViewById<AppCompatTextView>(R.id.deviceName).text =
                context.getString(R.string.unknownDevice)
        }
        // A non-empty pairingMode takes the address field's place. A null device shows the text
        // "null" here.
        if (device.pairingMode.isNullOrEmpty().not()) {
            // toString on the nullable String is reached only after the check has shown it is
            // non-empty.
            holder.itemView.findViewById<AppCompatTextView>(R.id.deviceAddress).text =
                device.pairingMode.toString()
        } else {
            holder.itemView.findViewById<AppCompatTextView>(R.id.deviceAddress).text =
                "${device.bluetoothDevice?.address}"
        }
        // Written in both cases, so a row recycled from a blocked device does not keep the marker.
        if (device.isBlocked) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.blockedIcon).visibility =
                View.VISIBLE
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.blockedIcon).visibility =
                View.GONE
        }
        // Both cases set a background resource, so a recycled row never shows a stale paired
        // state.
        if (device.isPaired) {
            holder.itemView.findViewById<ConstraintLayout>(R.id.container)
                .setBackgroundResource(R.drawable.paired_device_background)
        } else {
            holder.itemView.findViewById<ConstraintLayout>(R.id.container)
                .setBackgroundResource(R.drawable.unpaired_device_background)
        }
    }

    private fun onRemoveClick(
        device: ScannedBlueToothDeviceModel, position: Int, view: View
    ) {
        listener.onDeviceAction(device, position)
    }

    private fun onItemClick(device: ScannedBlueToothDeviceModel, position: Int, view: View) {
        listener.onDeviceClick(device, position)
    }

    /**
     * Makes the same listener call as the remove button, so the listener cannot tell the two taps
     * apart by method.
     */
    private fun onPlaceholderClick(
        device: ScannedBlueToothDeviceModel, position: Int, view: View
    ) {
        listener.onDeviceAction(device, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        // The parent is passed so the row's layout params resolve. attachToRoot stays false
        // because RecyclerView adds the view itself.
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.device_item,
            parent,
            false
        )
        return DeviceViewHolder(itemView)
    }
}
