/*
 * Picks the registerReceiver overload by SDK level, so callers need no version check of their own.
 */
package app.ui.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build

object ReceiverRegistrar {
    /**
     * The receivers here listen to system broadcasts, so from API 33 they are registered exported.
     */
    fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Context.RECEIVER_EXPORTED exists only from API 33, hence the version check.
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }
}
