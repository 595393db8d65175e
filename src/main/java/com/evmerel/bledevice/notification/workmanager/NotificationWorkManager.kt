/*
 * A background job that, each time it runs, posts one notification with the app name as title and
 * a description string as text, which opens the splash screen when tapped. The notification is
 * skipped when the stored REMOVE_ADS_KEY flag is true.
 */
package com.evmerel.bledevice.notification.workmanager

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.common.module.storage.AppPref
import com.evmerel.bledevice.application.BaseApplication
import com.evmerel.bledevice.R
import app.ui.util.createSplashIntent
import app.ui.util.showNotification

class NotificationWorkManager(val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        // This value is passed to showNotification alongside the notification id.
        val channelId = context.packageName+"ANDROID"
        val intent = context.createSplashIntent()
        val title: String = context.resources.getString(R.string.app_name)
        val message: String = context.resources.getString(R.string.notification_description)

        // Only notify users who have not removed ads
        val removeAds = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (removeAds == false) {
            context.showNotification(channelId,(applicationContext as BaseApplication).generateId(), title, message, intent)
        }
        // Success is returned in both branches, so skipping the notification never asks
        // WorkManager to retry.
        return Result.success()
    }

}
