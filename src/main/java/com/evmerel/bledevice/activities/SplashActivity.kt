/*
 * Entry screen with four buttons, each opening one screen through openActivity. On every creation
 * it checks the permissions that getRequiredPermissions lists. If all are held, it goes straight
 * to the location settings request. Otherwise it runs the system request, after a rationale dialog
 * when the platform says one is due. A full grant then leads to the same location request.
 */
package com.evmerel.bledevice.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import app.ui.util.getRequiredPermissions
import app.ui.util.hasPermissions
import app.ui.util.hideDeniedPermissionDialog
import app.ui.util.requestCodeLocation
import app.ui.util.requestCodePermissions
import app.ui.util.requestLocationSettings
import app.ui.util.requestPermissions
import app.ui.util.shouldShowRationale
import app.ui.util.showPermissionRationale
import base.BaseActivity
import com.evmerel.bledevice.R

/**
 * The launcher: asks for the Bluetooth and location permissions, then the location setting, and
 * opens the app's screens.
 */
class SplashActivity : BaseActivity(), View.OnClickListener {

    override fun getLayoutResId(): Int? = R.layout.activity_splash

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        for (id in intArrayOf(R.id.btnScan, R.id.btnNearby, R.id.btnBlockSkimmer, R.id.btnLicenses)) {
            findViewById<AppCompatButton>(id).setOnClickListener(this)
        }
        // Runs on every creation, including after a rotation.
        checkPermissions()
    }

    private fun checkPermissions() {
        val permissions = getRequiredPermissions()
        if (hasPermissions(permissions)) {
            requestLocationSettings(this, requestCodeLocation)
        } else if (shouldShowRationale(permissions)) {
            showPermissionRationale(
                getString(R.string.permission_message),
                getString(R.string.permission_purpose),
                { requestPermissions(permissions, requestCodePermissions) },
                { hideDeniedPermissionDialog() }
            )
        } else {
            requestPermissions(permissions, requestCodePermissions)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A cancelled request arrives with empty results, and a single denial fails the whole
        // check. Either way the user stays on this screen without a location request.
        if (requestCode == requestCodePermissions && grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        ) {
            requestLocationSettings(this, requestCodeLocation)
        }
    }

    override fun onClick(v: View?) {
        // Any id not listed, which here means btnLicenses, opens the licenses screen.
        val screen = when (v?.id) {
            R.id.btnScan -> ScanNormalBluetoothActivity::class.java
            R.id.btnNearby -> FIndMyDeviceActivity::class.java
            R.id.btnBlockSkimmer -> BlockSkimmerActivity::class.java
            else -> LicenseDetailActivity::class.java
        }
        openActivity(Intent(this, screen))
    }
}
