/*
 * The initializeComponent call must come first, because WorkManager.getInstance below needs an
 * initialized WorkManager.
 */
package initializer

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import app.ui.util.getMinutesUntilWindow
import com.evmerel.bledevice.notification.workmanager.NotificationWorkStart
import java.util.concurrent.TimeUnit

object AppInitializer {
    /**
     * Makes sure WorkManager is up (the manifest's startup provider may already have done it), then
     * schedules NotificationWorkStart once, for the next reminder window.
     */
    fun initialize(context: Context) {
        androidx.startup.AppInitializer.getInstance(context)
            .initializeComponent(WorkManagerInitializer::class.java)
        val request = OneTimeWorkRequest.Builder(NotificationWorkStart::class.java)
            .setInitialDelay(getMinutesUntilWindow(), TimeUnit.MINUTES)
            .build()
        // KEEP works under the worker's class name. While that work is pending or running, repeat
        // calls leave it and its delay as they are.
        WorkManager.getInstance(context).enqueueUniqueWork(
            NotificationWorkStart::class.java.name,
            ExistingWorkPolicy.KEEP,
            request
        )
    }
}
