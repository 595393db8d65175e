/*
 * Declares a singleton object that has no members, state or behavior.
 */
package app.diagnostics

object Defaults
