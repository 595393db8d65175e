/*
 * A foreground service that waits for a delay given in its start intent, then turns Bluetooth off
 * and stops itself, unless an A2DP or headset device is connected at that moment. onCreate
 * attaches a BluetoothReceiver to the service and registers it for connection, disconnection,
 * adapter-state and bond-state broadcasts. Through BluetoothManageHelper the service offers timer
 * control, unpairing of blocked devices and stopping. intervalMillis and timerTask hold the timer
 * state, and the task runs on a main-looper handler.
 */
package com.evmerel.bledevice.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.evmerel.bledevice.activities.SplashActivity
import com.evmerel.bledevice.datalayers.database.BlueToothManagerDatabase
import com.evmerel.bledevice.datalayers.models.BlueToothDeviceModel
import interfaces.BluetoothManageHelper
import receivers.BluetoothReceiver
import com.evmerel.bledevice.R
import app.ui.util.extraTimeInterval
import app.ui.util.ReceiverRegistrar

class BlueToothManageService : Service(), BluetoothManageHelper {

	/**
	 * Read from the start intent: null when the intent is null, 0 when the extra is missing; 0
	 * means no timer.
	 */
	private var intervalMillis: Int? = 0
	/**
	 * Set only in onStartCommand, so startTimer and stopTimer do nothing before the first start.
	 */
	private var timerTask: Runnable? = null
	/**
	 * Tied to the main looper, so DisableBluetoothTask runs on the main thread.
	 */
	private val handler = Handler(Looper.getMainLooper())
	private var bluetoothReceiver: BluetoothReceiver? = null
	/**
	 * The notification channel and the foreground notification builder both use this id.
	 */
	private val channelId = "Bluetooth Service"

	/**
	 * Each filter is registered as a separate call with the same receiver. Nothing is registered
	 * while bluetoothReceiver is null.
	 */
	private fun registerReceivers() {
		val connectionFilter = IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED)
		val disconnectionFilter = IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED)
		val stateChangeFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
		val filterBondState = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
		bluetoothReceiver?.let {
			ReceiverRegistrar.register(this, it, connectionFilter)
			ReceiverRegistrar.register(this, it, disconnectionFilter)
			ReceiverRegistrar.register(this, it, stateChangeFilter)
			ReceiverRegistrar.register(this, it, filterBondState)
		}
	}

	/**
	 * Each stored blocked device whose MAC matches device.address triggers a reflective call to
	 * removeBond. The database query runs on the caller's thread.
	 */
	override fun unpairBlockedDevices(device: BluetoothDevice) {
		val blockedDevices: List<BlueToothDeviceModel> =
			BlueToothManagerDatabase.getDatabase(this).getBlueToothDeviceDao().getAllBlockDevice()
		for (i in blockedDevices.indices) {
			if (blockedDevices[i].deviceMacId == device.address) {
				val m = device.javaClass.getMethod("removeBond")
				m.invoke(device)
			}
		}
	}

	override fun onBind(intent: Intent?): IBinder? {
		return null
	}

	override fun onCreate() {
		super.onCreate()
		// The receiver is created before registerReceivers runs, because that method skips a null
		// receiver.
		bluetoothReceiver = BluetoothReceiver().also {
			it.attach(this)
		}
		registerReceivers()
	}

	override fun onDestroy() {
		super.onDestroy()
		stopTimer()
		try {
			unregisterReceiver(bluetoothReceiver)
		} catch (ex: Exception) {
			// Ignored: the receiver may not be registered
		}
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		intervalMillis = intent?.getIntExtra(extraTimeInterval, 0)
		val notificationManager = getSystemService(NotificationManager::class.java)
		// Channels exist only from API 26. On older versions the channel id passed to the builder
		// is simply unused.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val notificationChannel = NotificationChannel(channelId, "Bluetooth Service Channel", NotificationManager.IMPORTANCE_LOW)
			notificationChannel.description = getString(R.string.bluetooth_service_description)
			notificationChannel.enableLights(true)
			notificationChannel.setSound(null, null)
			notificationChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
			notificationChannel.lightColor = Color.BLUE
			notificationChannel.enableVibration(false)
			notificationChannel.vibrationPattern = longArrayOf(0)
			notificationChannel.setShowBadge(false)
			notificationManager.createNotificationChannel(notificationChannel)
		}
		val bluetoothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
		val intent = Intent(this, SplashActivity::class.java)

		val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
		val notification = NotificationCompat.Builder(this, channelId)
			.setSound(null)
			.setSmallIcon(R.drawable.bluetooth_icon)
			.setOngoing(true)
			.setContentIntent(pendingIntent)
			.setVibrate(longArrayOf(0))
			.setPriority(NotificationCompat.PRIORITY_DEFAULT)
			.setStyle(NotificationCompat.BigTextStyle())
			.setWhen(0)
			.build()
		// notify and startForeground share id 123, so both refer to one notification.
		notificationManager.notify(123, notification)
		startForeground(123, notification)
		// With an interval of 0 the service stays in the foreground with no timer. A null
		// interval, which comes from a null intent, passes this check, but the let below then
		// posts nothing.
		if (intervalMillis == 0) return START_NOT_STICKY
		// A task posted by an earlier start is cancelled; the new interval replaces it.
		stopTimer()
		timerTask = DisableBluetoothTask(bluetoothAdapter, this)
		intervalMillis?.let {
			// For example, an extra of 600000 runs the task ten minutes after this start.
			handler.postDelayed(timerTask as Runnable, it.toLong())
		}

		return START_NOT_STICKY
	}

	/**
	 * Holds the service so that it can stop it after disabling the adapter.
	 */
	class DisableBluetoothTask(private val adapter: BluetoothAdapter?, private val service : BlueToothManageService) : Runnable {
		@SuppressLint("MissingPermission")
		override fun run() {
			// Bluetooth is turned off and the service stopped only if the adapter exists, is
			// enabled and no audio device is connected (A2DP or headset profile). Otherwise
			// nothing happens and nothing is rescheduled.
			val canDisable = adapter != null && adapter.isEnabled && listOf(BluetoothProfile.A2DP, BluetoothProfile.HEADSET)
				.none { adapter.getProfileConnectionState(it) == BluetoothProfile.STATE_CONNECTED }
			if (canDisable) {
				adapter!!.disable()
				service.stopSelf()
			}
		}
	}

	/**
	 * Reposts the existing task with the current interval. It does not cancel a post that is still
	 * pending.
	 */
	override fun startTimer() {
		 timerTask?.let { task ->
			intervalMillis?.let {
				handler.postDelayed(task,it.toLong())
			}
		}
	}

	/**
	 * Only pending posts of the current task are removed. A run that has already happened is
	 * unaffected.
	 */
	override fun stopTimer() {
		timerTask?.let { handler.removeCallbacks(it) }
	}

	/**
	 * stopSelf leads to onDestroy, which cancels the timer and unregisters the receiver.
	 */
	override fun stopService() {
		stopSelf()
	}
}
