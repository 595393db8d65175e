/*
 * Callback interface for receiving a log entry's priority, tag and message.
 */
package app.diagnostics

interface LogListener {
    fun onLog(priority: Int, tag: String, message: String)
}
