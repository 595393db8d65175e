/*
 * Starts app-wide services when the process launches, in a fixed order: the delayed runner is
 * prepared and then started, multidex and preferences come next, then the app initializer and
 * screen-size loading.
 */
package com.evmerel.bledevice.application

import initializer.AppInitializer
import runner.DelayedRunner
import androidx.multidex.MultiDexApplication
import androidx.multidex.MultiDex
import com.common.module.storage.AppPref
import app.ui.util.loadScreenSize
import java.util.Date
import java.util.Random

class BaseApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()

        DelayedRunner.prepare()
        DelayedRunner.start(this)

        MultiDex.install(this)
        AppPref.initialize(this)

        AppInitializer.initialize(this)
        loadScreenSize()

    }

    // Seconds since the epoch as an Int; falls back to a random number on failure
    fun generateId(): Int {
        return try {
            ((Date().time / 1000L % Int.MAX_VALUE).toInt())
        } catch (ex: Exception) {
            ex.printStackTrace()
            val rn = Random()
            // nextInt(8999) yields 0 to 8998, so the fallback id lies between 10 and 9008.
            rn.nextInt(8999) + 10
        }
    }

}
