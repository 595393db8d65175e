/*
 * Formats assertion failures. For example, format(null, 1, 2) gives expected:<1> but was:<2>, with
 * no leading space.
 */
package app.diagnostics

object AssertionMessages {
    /**
     * "message expected:<e> but was:<a>"; the message and its space only when it is not empty.
     */
    fun format(message: String?, expected: Any?, actual: Any?): String {
        val prefix = if (message.isNullOrEmpty()) "" else "$message "
        return "${prefix}expected:<$expected> but was:<$actual>"
    }
}
