/*
 * Shows the app's license texts by joining every .html file in the license asset folder into one
 * page for a single WebView. init sets the WebView side margins, then loadLicenseFiles lists the
 * folder, reads each matching file as text and loads the joined HTML. A close icon in the toolbar
 * leads back through onBackPressed.
 */
package com.evmerel.bledevice.activities

import base.BaseActivity
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.evmerel.bledevice.R
import java.io.IOException

class LicenseDetailActivity : BaseActivity() {

    private val assetDirectory = "license"
    private val pathSeparator = "/"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }
    override fun getLayoutResId(): Int? =R.layout.activity_license_detail
    private fun init() {
        setupToolbar()
        var lp =
            findViewById<WebView>(R.id.webView).getLayoutParams() as ViewGroup.MarginLayoutParams
        // setMargins takes pixels, so these are 20 px on each side whatever the screen density.
        lp.setMargins(20, 0, 20, 0) // left, top, right, bottom
        findViewById<WebView>(R.id.webView)?.layoutParams = lp
        loadLicenseFiles()
    }


    private fun loadLicenseFiles() {

        var view: WebView? = findViewById<WebView>(R.id.webView);
        if (view != null) {

            view.clearCache(true)
            // Zoom controls, wide viewport and overview mode let the joined page be zoomed out to
            // fit the screen width and zoomed in by the user.
            view.settings.builtInZoomControls = true
            view.setInitialScale(2)
            view.settings.loadWithOverviewMode = true
            view.settings.useWideViewPort = true

            try {

                // this is the variables that will have list of html component files which needed to be rendered
                val componentFiles = assets.list(assetDirectory)
                val pages = StringBuilder()

                // An empty license directory yields no files, so an empty page is loaded.
                for (filename in componentFiles!!) {

                    // Entries without the .html suffix, such as images or subfolders, are skipped.
                    if (!TextUtils.isEmpty(filename) && filename.endsWith(".html")) {
                        // The pages are joined into one, so every license shows in the single
                        // WebView. The path must match assetDirectory, since the listing comes
                        // from that folder.
                        pages.append(assets.open("$assetDirectory$pathSeparator$filename").bufferedReader().use { it.readText() })
                    }
                }
                // The base URL is the license asset folder, so relative links or images inside the
                // joined HTML resolve against it.
                view.loadDataWithBaseURL("file:///android_asset/license/", pages.toString(), "text/html", "utf-8", null)

            } catch (e: IOException) {
                // A failed listing or read leaves the loop before loadDataWithBaseURL, so nothing
                // is loaded and the WebView stays blank, even if earlier files were read.
                e.printStackTrace()
            }
        }


    }

    private fun setupToolbar() {
        applyStatusBarStyle()
        findViewById<Toolbar>(R.id.toolbar)!!.setPadding(
            0,
            getStatusBarHeight(this),
            0,
            0
        )

        findViewById<AppCompatTextView>(R.id.toolbar_title)?.let {
            it.setText(getString(R.string.licenses))
        }

        findViewById<AppCompatImageView>(R.id.imageViewClose)?.let {
            it.visibility = View.VISIBLE
        }
        findViewById<AppCompatImageView>(R.id.imageViewClose)?.let {
            it.setOnClickListener(View.OnClickListener {
                onCloseClicked(
                    this, it
                )
            })
        }
    }


    /**
     * Both parameters are ignored; the click only runs the normal back behaviour.
     */
    private fun onCloseClicked(licenseDetailActivity: LicenseDetailActivity, it: View?) {
        onBackPressed()
    }


}
