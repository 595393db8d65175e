/*
 * Checks and requests runtime permissions and shows a rationale dialog. getRequiredPermissions
 * picks the permission set by API level. hasPermissions and shouldShowRationale test whatever
 * array they are given. One file-level dialog reference holds the rationale dialog last shown. The
 * allow handler, the delayed skip dismissal and hideDeniedPermissionDialog act on whatever that
 * reference holds when they run.
 */
package app.ui.util

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import android.util.Log
import com.evmerel.bledevice.R
import app.diagnostics.Logger

/**
 * Only the latest rationale dialog is kept here. Showing another one overwrites the reference
 * without dismissing the previous dialog.
 */
private var dialog: Dialog? = null

fun getRequiredPermissions(): Array<String> {
    // Above R, meaning Android S and later, the Bluetooth connect, scan and advertise permissions
    // are also requested. Location is requested on every level.
    return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
        arrayOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    } else {
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }
}

// Returns the first permission that is not granted, or an empty string if all are granted
private fun findFirstDeniedPermission(context: Context, permissions: Array<String>): String =
    permissions.firstOrNull {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }.orEmpty()

fun Activity.shouldShowRationale(permissions: Array<String>): Boolean {
    val deniedPermission = findFirstDeniedPermission(this, permissions)
    // With every permission granted, the result is false. Otherwise only the first denied
    // permission's rationale flag decides, and later denied ones are never consulted.
    return !TextUtils.isEmpty(deniedPermission) && shouldShowRequestPermissionRationale(deniedPermission)
}

/**
 * An empty array counts as fully granted.
 */
fun Context.hasPermissions(permissions: Array<String>): Boolean =
    permissions.none {
        ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
    }

/**
 * With no dialog stored, this only logs and clears the reference. Any exception is printed and
 * swallowed.
 */
fun hideDeniedPermissionDialog() {
    try {
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        Logger.log(Log.DEBUG, "hideDialogWhenDeniedPermission", "dismiss")
        dialog = null
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * The outcome arrives in the activity's onRequestPermissionsResult with requestCode.
 */
fun Activity.requestPermissions(permissions: Array<String>, requestCode: Int) {
    ActivityCompat.requestPermissions(this, permissions, requestCode)
}

fun Activity.showPermissionRationale(
    requestMessage: String,
    purposeMessage: String,
    allowListener: View.OnClickListener,
    skipListener: View.OnClickListener
) {
    // Assigning here replaces the shared reference before the new dialog is built.
    dialog = Dialog(this)
    dialog!!.setContentView(R.layout.layout_permission_denied_dialog)
    val wlmp = WindowManager.LayoutParams()
    val window = dialog?.window
    if (window != null) {
        wlmp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        wlmp.width = WindowManager.LayoutParams.MATCH_PARENT
        wlmp.height = WindowManager.LayoutParams.WRAP_CONTENT
        // This overrides the MATCH_PARENT width set above with 90% of screenWidth. For example,
        // 1080 gives 1080 - 108 = 972 px.
        wlmp.width = screenWidth - screenWidth / 10
        window.attributes = wlmp
    }

    val cvBackground = dialog?.findViewById<CardView>(R.id.cv_background)
    val allowButton = dialog?.findViewById<AppCompatTextView>(R.id.btn_allow)
    val skipButton = dialog?.findViewById<AppCompatTextView>(R.id.btn_skip)
    val tvMessage = dialog?.findViewById<AppCompatTextView>(R.id.tv_message)
    val tvPurpose = dialog?.findViewById<AppCompatTextView>(R.id.tv_purpose)

    tvMessage?.text = requestMessage
    // A blank purpose hides its view entirely instead of showing empty text.
    if (purposeMessage.isBlank()) {
        tvPurpose?.visibility = View.GONE
    } else {
        tvPurpose?.text = purposeMessage
    }

    val animateZoomIn = AnimationUtils.loadAnimation(this, R.anim.zoom_in)
    cvBackground?.startAnimation(animateZoomIn)

    dialog?.setCancelable(false)
    // Allow dismisses at once and then calls allowListener. Skip first plays the zoom-out
    // animation.
    allowButton?.setOnClickListener { v: View? -> onAllowClick(allowListener, v) }
    skipButton?.setOnClickListener { v: View? -> onSkipClick(this, cvBackground, skipListener, v) }
    dialog?.show()
}

private fun onAllowClick(allowListener: View.OnClickListener, v: View?) {
    dialog?.dismiss()
    allowListener.onClick(v)
}

private fun onSkipClick(activity: Activity, cvBackground: CardView?, skipListener: View.OnClickListener, v: View?) {
    val animateZoomOut = AnimationUtils.loadAnimation(activity, R.anim.zoom_out)
    cvBackground?.startAnimation(animateZoomOut)
    // Dismiss shortly after the zoom-out animation has started
    Handler(Looper.getMainLooper()).postDelayed({ dismissDialog() }, 206)
    // skipListener runs immediately, before the delayed dismiss, so it runs while the dialog is
    // still visible.
    skipListener.onClick(v)
}

/**
 * This dismisses whatever dialog is stored when the delay ends and leaves the reference set.
 */
private fun dismissDialog() {
    dialog?.dismiss()
}
