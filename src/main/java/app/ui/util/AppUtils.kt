/*
 * Provides timing, screen-size and notification helpers. getMinutesUntilWindow measures from the
 * device clock to the next 9:00 or 21:00 boundary in the default time zone. loadScreenSize writes
 * the display size into the shared top-level screenWidth and screenHeight, which the dialog
 * helpers read to size their windows. createSplashIntent builds an intent fit for the screenIntent
 * parameter of showNotification. showNotification registers a channel on Android O and later, then
 * posts the notification.
 */
package app.ui.util

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.media.RingtoneManager
import android.os.Build
import android.view.Display
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.evmerel.bledevice.R
import com.evmerel.bledevice.activities.SplashActivity
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

// Minutes until today's start hour, or until the stop hour twelve hours later once the start has
// passed, or until the next day's start hour once both have passed
fun getMinutesUntilWindow(): Long {
    val now: Calendar = Calendar.getInstance()

    // Both calendars start at the current instant, so only the time fields are overwritten and the
    // date stays today.
    val nextStart: Calendar = Calendar.getInstance()
    val nextStop: Calendar = Calendar.getInstance()

    // The start hour is 9 and the stop hour is 21. Milliseconds are not cleared.
    nextStart.set(Calendar.HOUR_OF_DAY, 9)  // 9 AM
    nextStart.set(Calendar.MINUTE, 0)
    nextStart.set(Calendar.SECOND, 0)
    nextStop.set(Calendar.HOUR_OF_DAY, 21) // 9 PM
    nextStop.set(Calendar.MINUTE, 0)
    nextStop.set(Calendar.SECOND, 0)

    val currentTime: Date = now.time
    val startTime: Date = nextStart.time
    val stopTime: Date = nextStop.time
    var result: Long = startTime.time - currentTime.time
    // At exactly 9:00:00.000 the result is 0, so the stop time is used, giving 720. Examples: 8:30
    // gives 30, 10:00 gives 660, and after 21:00 both are past, so 22:00 gives 660.
    if (result <= 0) {
        result = stopTime.time - currentTime.time
    }
    if (result <= 0) {
        // add carries into month and year, so on the last day of a month the start moves to the
        // first day of the next month.
        nextStart.add(Calendar.DAY_OF_MONTH, 1)
        result = nextStart.time.time - currentTime.time
    }

    // toMinutes truncates, so leftover seconds are dropped: at 8:30:30 the 29.5-minute gap gives
    // 29.
    return TimeUnit.MILLISECONDS.toMinutes(result)
}

/**
 * Reads the default display's size in pixels into screenWidth and screenHeight. Until this runs
 * both stay 0, and every dialog sized from screenWidth gets a width of 0.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
fun Context.loadScreenSize() {
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display: Display
    val size: Point
    display = wm.defaultDisplay
    size = Point()
    display.getSize(size)

    screenWidth = size.x
    screenHeight = size.y
}

fun Context.createSplashIntent(): Intent {
    val splashIntent = Intent(this, SplashActivity::class.java)
    // NEW_TASK with CLEAR_TASK replaces the existing task, so SplashActivity becomes its root.
    // NEW_TASK also allows the start from a non-Activity context.
    splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

    // The true extra under launchedFromNotifKey marks this launch as coming from a notification.
    splashIntent.putExtra(launchedFromNotifKey, true)
    return splashIntent
}

/**
 * Posts a notification under notifyId that opens screenIntent when tapped. Posting again with the
 * same notifyId replaces the earlier notification.
 */
fun Context.showNotification(
    channelId: String, notifyId: Int,
    title: String, message: String, screenIntent: Intent
) {
    val notificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // From Android S, a PendingIntent must declare its mutability, so IMMUTABLE is used there.
    // Older versions use ONE_SHOT, so the intent can be sent only once.
    val pendingIntent: PendingIntent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                this,
                0,
                screenIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                this,
                0,
                screenIntent,
                PendingIntent.FLAG_ONE_SHOT
            )
        }
    val soundUri =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val argb: Int = ContextCompat.getColor(this, R.color.colorAccent)
    // The channel is created on every call. Re-creating an existing id does not reset its
    // importance, lights or vibration, so those settings take effect only the first time.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(
            channelId,
            getString(R.string.app_name),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.description =
            getString(R.string.app_name)
        channel.enableLights(true)
        channel.lightColor = Color.BLUE
        channel.enableVibration(true)
        channel.setShowBadge(true)
        notificationManager.createNotificationChannel(channel)
    }
    val mBuilder = NotificationCompat.Builder(
        this,
        channelId
    )
    mBuilder.setSmallIcon(R.drawable.notification)
    mBuilder.setContentTitle(title).setContentText(message)
    mBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
    // Auto-cancel removes the notification once the user taps it and its content intent fires.
    mBuilder.setAutoCancel(true)
    mBuilder.setSound(soundUri)
    mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL)
    mBuilder.setColor(argb)
    mBuilder.setContentIntent(pendingIntent)
    notificationManager.notify(
        notifyId,
        mBuilder.build()
    )
}
