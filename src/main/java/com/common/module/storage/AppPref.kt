/*
 * The instance lives in the companion object and is built by the first initialize call.
 */
package com.common.module.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's one SharedPreferences file, set up once by the application.
 */
class AppPref private constructor(context: Context) {
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("app_pref", Context.MODE_PRIVATE)

    companion object {
        private var instance: AppPref? = null

        fun initialize(context: Context) {
            // Keeps the application context and ignores every call after the first.
            if (instance == null) instance = AppPref(context.applicationContext)
        }

        // Throws a NullPointerException if initialize has not run yet.
        fun getInstance(): AppPref = instance!!
    }
}
