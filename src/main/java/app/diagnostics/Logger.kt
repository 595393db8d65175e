/*
 * Writes each message to Android's system log, then passes it to every listener in the list.
 */
package app.diagnostics

import android.util.Log

object Logger {
    private val listeners = mutableListOf<LogListener>()

    fun getListeners(): List<LogListener> = listeners

    fun log(priority: Int, tag: String, message: String){
            Log.println(priority, tag, message)
            // Iteration holds the list's monitor, so changes made under the same lock cannot
            // interleave with it.
            synchronized(listeners) {
                for (listener in listeners) listener.onLog(priority, tag, message)
            }
    }
}
