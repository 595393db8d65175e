/*
 * Shows modal dialogs for confirming a device block and renaming a device, and asks for location
 * settings. Both dialogs take 90% of screenWidth, so loadScreenSize must run first. Neither closes
 * on back or outside touch. Their buttons route through private handlers to BlockDeviceCallback or
 * SaveNameCallback. requestLocationSettings asks Play services whether the device meets a
 * high-accuracy location request. If the user can fix the settings, it launches the system
 * resolution dialog, whose result returns to the activity under requestCode.
 */
package app.ui.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.IntentSender
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.evmerel.bledevice.R
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import listeners.BlockDeviceCallback
import listeners.SaveNameCallback

/**
 * Confirming calls onBlockConfirmed and then dismisses the dialog. Cancelling only dismisses, so
 * the callback never hears of it.
 */
fun Context.showBlockDeviceDialog(
    dialogBlockDevice: BlockDeviceCallback,
    deviceName: String,
    deviceAddress: String
) {
    val dialogName = Dialog(this)
    dialogName.setContentView(R.layout.layout_block_device_dialog_name)
    val wlmp = WindowManager.LayoutParams()
    val window = dialogName.window
    if (window != null) {
        wlmp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        wlmp.width = WindowManager.LayoutParams.MATCH_PARENT
        wlmp.height = WindowManager.LayoutParams.WRAP_CONTENT
        // This overrides the MATCH_PARENT width set above with 90% of screenWidth. For example, a
        // width of 1080 gives 1080 - 108 = 972 px.
        wlmp.width = screenWidth - screenWidth / 10
        window.attributes = wlmp
    }
    dialogName.setCancelable(false)
    val text = "Are you sure to block $deviceName($deviceAddress)?"
    val str = SpannableString(text)
    // Shrinks the 17 characters before the closing ")?", i.e. the device address
    str.setSpan(RelativeSizeSpan(0.8f), text.length - 19, text.length - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    val blockText = dialogName.findViewById<AppCompatTextView>(R.id.text)
    blockText.text = str
    dialogName.show()
    val cancelBtn = dialogName.findViewById<AppCompatButton>(R.id.cancel)
    cancelBtn.setOnClickListener { v -> onDismissClick(dialogName, v) }
    val blockBtn = dialogName.findViewById<AppCompatButton>(R.id.blockBtn)
    blockBtn.setOnClickListener { v -> onBlockClick(dialogBlockDevice, dialogName, v) }
}

private fun onDismissClick(dialogName: Dialog, v: View?) {
    dialogName.dismiss()
}

private fun onBlockClick(dialogBlockDevice: BlockDeviceCallback, dialogName: Dialog, v: View?) {
    // The callback runs while the dialog is still showing, and the dismiss follows it.
    dialogBlockDevice.onBlockConfirmed()
    dialogName.dismiss()
}

/**
 * activity must not be null, because the !! below throws at once.
 */
fun requestLocationSettings(activity: Activity?, requestCode: Int) {
    val mGoogleApiClient: GoogleApiClient = GoogleApiClient.Builder(activity!!).addApi(LocationServices.API).build()
    // connect is asynchronous. The client is disconnected in the completion listener, whatever the
    // outcome.
    mGoogleApiClient.connect()
    val mLocationRequest: LocationRequest = LocationRequest.create()
    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
    mLocationRequest.setInterval(10000)
    // The interval is 10000 ms and the fastest interval is half of it, 5000 ms.
    mLocationRequest.setFastestInterval((10000 / 2).toLong())
    val builder = LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest)
    // This asks Play services to show the resolution dialog without a "never" option.
    builder.setAlwaysShow(true)
    val result = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build())
    result.addOnCompleteListener { task ->
        mGoogleApiClient.disconnect()
        try {
            // getResult rethrows a failure as ApiException. On success the settings already
            // satisfy the request and nothing more happens.
            task.getResult(ApiException::class.java)
        } catch (e: ApiException) {
            // Only RESOLUTION_REQUIRED leads to a prompt. Every other status code, and a failure
            // to launch the resolution, ends silently.
            if (e.statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                try {
                    val resolvable = e as ResolvableApiException
                    // The user's choice is delivered to the activity's onActivityResult with
                    // requestCode.
                    resolvable.startResolutionForResult(activity, requestCode)
                } catch (ignored: IntentSender.SendIntentException) {
                } catch (ignored: ClassCastException) {
                }
            }
        }
    }
}

/**
 * Shows a rename dialog with the EditText pre-filled with deviceName.
 */
fun Context.showSaveNameDialog(
    dialogSaveNameClick: SaveNameCallback,
    deviceName: String
) {
    val dialogName = Dialog(this)
    dialogName.setContentView(R.layout.layout_block_device_dialog_rename)
    val wlmp = WindowManager.LayoutParams()
    val window = dialogName.window
    if (window != null) {
        wlmp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        wlmp.width = WindowManager.LayoutParams.MATCH_PARENT
        wlmp.height = WindowManager.LayoutParams.WRAP_CONTENT
        wlmp.width = screenWidth - screenWidth / 10
        window.attributes = wlmp
    }
    dialogName.setCancelable(false)
    val rename = dialogName.findViewById<AppCompatEditText>(R.id.rename)
    rename.setText(deviceName)
    dialogName.show()
    val cancelBtn = dialogName.findViewById<AppCompatButton>(R.id.cancel)
    cancelBtn.setOnClickListener { v -> onCancelNameClick(dialogName, v) }
    val saveBtn = dialogName.findViewById<AppCompatButton>(R.id.save)
    saveBtn.setOnClickListener { v -> onSaveNameClick(dialogSaveNameClick, rename, dialogName, v) }
}

private fun onCancelNameClick(dialogName: Dialog, v: View?) {
    dialogName.dismiss()
}

/**
 * Unlike cancel, save does not dismiss the dialog. The dialog stays open unless onSaveName, which
 * receives both the field and the dialog, dismisses it.
 */
private fun onSaveNameClick(dialogSaveNameClick: SaveNameCallback, rename: AppCompatEditText, dialogName: Dialog, v: View?) {
    dialogSaveNameClick.onSaveName(rename, dialogName)
}
