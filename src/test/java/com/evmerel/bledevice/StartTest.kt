package com.evmerel.bledevice

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evmerel.bledevice.activities.BlockSkimmerActivity
import com.evmerel.bledevice.activities.FIndMyDeviceActivity
import com.evmerel.bledevice.activities.LicenseDetailActivity
import com.evmerel.bledevice.activities.ScanNormalBluetoothActivity
import com.evmerel.bledevice.activities.SplashActivity
import com.evmerel.bledevice.application.BaseApplication
import com.evmerel.bledevice.notification.workmanager.NotificationWorkStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashComesUpUnderTheApplicationAndOpensEachScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is BaseApplication)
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
            splash.findViewById<android.view.View>(button).performClick()
            assertEquals(screen.name, shadowOf(splash).nextStartedActivity.component?.className)
        }
    }
}
