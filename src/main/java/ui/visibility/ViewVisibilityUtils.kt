package ui.visibility

import ids.ViewTags

import android.view.View
import android.view.ViewGroup

/**
 * Returns true if any ancestor ViewGroup is marked hidden via [setHidden].
 */
fun View.isAncestorHidden(): Boolean = hasHiddenAncestor()

/**
 * Marks a View as hidden; if null is passed, clears the hidden flag (treated as visible).
 */
fun View.setHidden(hidden: Boolean?) {
    setHiddenTag(this, hidden)
}

/**
 * A missing or non-Boolean tag counts as not hidden.
 */
private fun View.readHiddenTag(): Boolean = (getTag(ViewTags.hiddenTag) as? Boolean) ?: false

private fun View.hasHiddenAncestor(): Boolean {
    // Walks parents recursively and stops at the first non-ViewGroup parent; the view's own tag is
    // never checked.
    val parent = parent as? ViewGroup ?: return false
    return parent.readHiddenTag() || parent.hasHiddenAncestor()
}

internal fun setHiddenTag(view: View, hidden: Boolean? = true) {
    view.setTag(ViewTags.hiddenTag, hidden)
}
