/*
 * Callback interface through which code is handed an AssertionError.
 */
package app.diagnostics

interface AssertionListener {
    fun onAssertion(assertionError: AssertionError)
}
