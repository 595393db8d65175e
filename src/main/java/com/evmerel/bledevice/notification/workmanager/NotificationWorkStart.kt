/*
 * A one-time job whose only task is to schedule NotificationWorkManager as unique periodic work
 * every 12 hours, which runs only while a network connection is available.
 */
package com.evmerel.bledevice.notification.workmanager

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class NotificationWorkStart(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val periodicWorkRequest = PeriodicWorkRequest
            .Builder(
                NotificationWorkManager::class.java,
                12,
                TimeUnit.HOURS
            )
            .setConstraints(constraints)
            .addTag(NotificationWorkManager::class.java.name)
            .build()
        // Because of KEEP, running this worker again while the named work exists leaves the
        // existing schedule and its period untouched.
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            NotificationWorkManager::class.java.name,
            ExistingPeriodicWorkPolicy.KEEP,
            periodicWorkRequest
        )
        return Result.success()
    }
}
