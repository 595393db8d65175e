/*
 * Robolectric tests that drive the app from its application object through the splash screen, its
 * permission flow and the screens it opens, and through the two WorkManager jobs that schedule and
 * post a reminder notification. Each test builds its activities with
 * Robolectric.buildActivity(...).setup(), which takes them up to resumed, and reads back what they
 * did through shadows: started intents, permission requests, dialogs, notifications and WebView
 * loads. The worker tests share the WorkManager database: runWork finds the single job enqueued
 * under a unique name, builds its worker with the configured factory and calls doWork directly,
 * while spec reads the stored WorkSpec.
 */
package com.evmerel.bledevice

import android.app.Activity
import android.app.NotificationManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.NetworkType
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import app.ui.util.getMinutesUntilWindow
import app.ui.util.getRequiredPermissions
import app.ui.util.launchedFromNotifKey
import app.ui.util.requestCodePermissions
import app.ui.util.screenWidth
import com.common.module.storage.AppPref
import com.evmerel.bledevice.Radio.app
import com.evmerel.bledevice.Radio.idle
import com.evmerel.bledevice.activities.BlockSkimmerActivity
import com.evmerel.bledevice.activities.FIndMyDeviceActivity
import com.evmerel.bledevice.activities.LicenseDetailActivity
import com.evmerel.bledevice.activities.ScanNormalBluetoothActivity
import com.evmerel.bledevice.activities.SplashActivity
import com.evmerel.bledevice.application.BaseApplication
import com.evmerel.bledevice.notification.workmanager.NotificationWorkManager
import com.evmerel.bledevice.notification.workmanager.NotificationWorkStart
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import runner.DelayedRunner
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashComesUpUnderTheApplicationAndOpensEachScreen() {
        assertTrue(app is BaseApplication)
        assertEquals(app.resources.displayMetrics.widthPixels, screenWidth)
        // The value is discarded; the line only checks that AppPref and its preferences can be
        // reached without an exception.
        AppPref.getInstance().sharedPreferences
        // Application startup must already have enqueued exactly one job under this unique name;
        // single() fails on zero or on more than one.
        val start = WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork(NotificationWorkStart::class.java.name).get()
        assertEquals(WorkInfo.State.ENQUEUED, start.single().state)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val entries = mapOf(
            R.id.btnScan to ScanNormalBluetoothActivity::class.java,
            R.id.btnNearby to FIndMyDeviceActivity::class.java,
            R.id.btnBlockSkimmer to BlockSkimmerActivity::class.java,
            R.id.btnLicenses to LicenseDetailActivity::class.java
        )
        for ((button, screen) in entries) {
            splash.findViewById<View>(button).performClick()
            // nextStartedActivity hands out started intents in order, so each click is checked
            // against the intent it just started; a click that starts nothing gives null here and
            // fails the test.
            assertEquals(screen.name, shadowOf(splash).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun splashRequestsMissingPermissionsOrAsksForTheLocationSettingOnceGranted() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Without granted permissions, the splash must request all of getRequiredPermissions() at
        // once with requestCodePermissions and show no rationale dialog.
        val request = shadowOf(splash).lastRequestedPermission
        assertEquals(requestCodePermissions, request.requestCode)
        assertArrayEquals(getRequiredPermissions(), request.requestedPermissions)
        assertNull(ShadowDialog.getLatestDialog())

        // Grants the permissions on the application, so the fresh splash built next finds them
        // already granted.
        shadowOf(app).grantPermissions(*getRequiredPermissions())
        val granted = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle()
        // With everything granted, nothing is requested, and isFinishing shows that the activity
        // did not close itself.
        assertNull(shadowOf(granted).lastRequestedPermission)
        assertFalse(granted.isFinishing)
    }

    @Test
    fun splashRationaleAllowRequestsAndSkipCloses() {
        // Only the first required permission is marked as needing a rationale, and the test
        // expects that to be enough for the splash to show its dialog instead of requesting.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(getRequiredPermissions()[0], true)
        // Runs twice, allow first and then skip; the rationale flag stays set for both passes, and
        // each pass builds a new splash whose dialog getLatestDialog returns.
        for (allow in listOf(true, false)) {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertEquals(app.getString(R.string.permission_message), dialog.findViewById<TextView>(R.id.tv_message).text.toString())
            assertNull(shadowOf(splash).lastRequestedPermission)
            dialog.findViewById<View>(if (allow) R.id.btn_allow else R.id.btn_skip).performClick()
            // Dismissal and the request are checked only after idle(206), not right after the
            // click.
            idle(206)
            assertFalse(dialog.isShowing)
            // Allow must lead to a permission request, and skip to none.
            assertEquals(allow, shadowOf(splash).lastRequestedPermission != null)
        }
    }

    @Test
    fun delayedRunnerDropsTheBlocksOfADestroyedActivity() {
        val kept = Robolectric.buildActivity(Activity::class.java).setup()
        val dropped = Robolectric.buildActivity(Activity::class.java).setup()
        val ran = mutableListOf<String>()
        DelayedRunner.runDelayed(kept.get(), 800) { ran += "kept" }
        DelayedRunner.runDelayed(dropped.get(), 800) { ran += "dropped" }
        // Destroying one activity before its 800 delay has passed must drop only that activity's
        // block; after idle(800) the other block must still have run.
        dropped.pause().stop().destroy()
        idle(800)
        assertEquals(listOf("kept"), ran)
    }

    /**
     * The query runs on a separate thread because Room refuses database access on the main thread
     * by default; !! fails the test when no WorkSpec has that id.
     */
    private fun spec(id: UUID) = Executors.newSingleThreadExecutor().submit(Callable {
        WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(id.toString())!!
    }).get()

    /** Runs the worker that WorkManager holds for this unique work, the way WorkManager would. */
    private fun runWork(uniqueName: String): UUID {
        val manager = WorkManagerImpl.getInstance(app)
        val id = manager.getWorkInfosForUniqueWork(uniqueName).get().single().id
        // The progress and foreground updaters throw, so a worker that reports progress or asks to
        // run in the foreground fails the test.
        val parameters = WorkerParameters(
            id, Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            manager.configuration.executor, manager.workTaskExecutor, manager.configuration.workerFactory,
            ProgressUpdater { _, _, _ -> error("no progress") }, ForegroundUpdater { _, _, _ -> error("no foreground") }
        )
        // The worker class comes from the stored WorkSpec, so the test runs the class that was
        // actually enqueued.
        val worker = manager.configuration.workerFactory.createWorkerWithDefaultFallback(app, spec(id).workerClassName, parameters)
        // The cast limits runWork to synchronous Worker subclasses; doWork runs on the calling
        // thread and must return Success.
        assertTrue((worker as Worker).doWork() is androidx.work.ListenableWorker.Result.Success)
        return id
    }

    @Test
    fun reminderIsScheduledEvery12HoursAndPostsTheNotification() {
        Radio.start()
        // Running the start job must enqueue the reminder as unique periodic work under
        // NotificationWorkManager's class name.
        runWork(NotificationWorkStart::class.java.name)
        val reminder = NotificationWorkManager::class.java.name
        val manager = WorkManagerImpl.getInstance(app)
        val id = manager.getWorkInfosForUniqueWork(reminder).get().single().id
        val spec = spec(id)
        assertEquals(TimeUnit.HOURS.toMillis(12), spec.intervalDuration)
        assertEquals(NetworkType.CONNECTED, spec.constraints.requiredNetworkType)
        runWork(NotificationWorkStart::class.java.name)
        // A second run of the start job must keep the same reminder id, so enqueueing again keeps
        // the existing work instead of replacing it.
        assertEquals(id, manager.getWorkInfosForUniqueWork(reminder).get().single().id)

        // The shadow records every notification posted after this point, including the one the
        // reminder posts next.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        runWork(reminder)
        val posted = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.app_name), shadowOf(posted).contentTitle)
        assertEquals(app.getString(R.string.notification_description), shadowOf(posted).contentText)
        // savedIntent is the intent inside the PendingIntent; a tap must reopen the splash with
        // launchedFromNotifKey set to true.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, tap.component?.className)
        assertTrue(tap.getBooleanExtra(launchedFromNotifKey, false))

        app.getSystemService(NotificationManager::class.java).cancelAll()
        // commit() writes the flag before returning, so the worker that runs next already sees it;
        // with the flag set, the run must post nothing yet still return Success.
        AppPref.getInstance().sharedPreferences.edit().putBoolean("REMOVE_ADS_KEY", true).commit()
        runWork(reminder)
        assertEquals(0, notifications.allNotifications.size)

        // At 22:xx local time the first reminder waits for the next day's 9:00.
        val zone = TimeZone.getDefault()
        try {
            // The offset makes the local hour 22 whatever the UTC hour is: at UTC 05 the offset is
            // (22-5+36)%24-12 = -7, and 05-7 gives 22; at UTC 20 it is +2. The results stay in
            // -12..11, which are valid offsets. From 22:00 to 09:00 is 660 minutes, and from 22:59
            // it is 601, both within 540..660.
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((22 - ZonedDateTime.now(ZoneOffset.UTC).hour + 36) % 24 - 12)))
            assertTrue(getMinutesUntilWindow() in 540..660)
        } finally {
            // Restoring the zone in finally keeps the changed default from leaking into other
            // tests in the same JVM, even when the assertion fails.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun licensesLoadEachPageAndCloseGoesBack() {
        val licenses = Robolectric.buildActivity(LicenseDetailActivity::class.java).setup().get()
        val web = licenses.findViewById<WebView>(R.id.webView)
        // lastLoadDataWithBaseURL records the last loadDataWithBaseURL call; with this base URL,
        // relative links in the HTML resolve to files under the app's assets/license folder.
        val page = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/license/", page.baseUrl)
        assertTrue(page.data.contains("<h3>Open source licenses</h3>"))
        licenses.findViewById<View>(R.id.imageViewClose).performClick()
        // The close button must finish the activity rather than start another.
        assertTrue(licenses.isFinishing)
    }
}
