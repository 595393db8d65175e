/*
 * Pairs an app's name and package name with its icon drawable.
 */
package com.evmerel.bledevice.datalayers.model

import android.graphics.drawable.Drawable

data class AppsModel(
    val appName: String,
    val appPackageName: String,
    val appIcon: Drawable
)
