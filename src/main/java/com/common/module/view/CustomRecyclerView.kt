/*
 * Keeps an optional empty view's visibility in step with the adapter's row count and the showEmpty
 * flag. It rechecks on an adapter swap, an empty-view change, a data change and setEmptyData.
 */
package com.common.module.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView with an empty view: it shows, with the message when it is a TextView, while
 * setEmptyData asked for it and the adapter has no rows.
 */
class CustomRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {
    private var emptyView: View? = null
    private var showEmpty = false

    /**
     * Only events that change the count are observed. Range changes and moves leave the count as
     * it was.
     */
    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = updateEmptyView()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateEmptyView()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateEmptyView()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // Read before super.setAdapter, so this is still the old adapter, which then stops
        // notifying this view.
        getAdapter()?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        updateEmptyView()
    }

    fun setEmptyView(view: View?) {
        emptyView = view
        updateEmptyView()
    }

    /**
     * loading is true while a scan is still to come; the callers then pass showEmpty false.
     */
    fun setEmptyData(showEmpty: Boolean, message: String, loading: Boolean) {
        // Example: setEmptyData(true, msg, true) keeps the view hidden, while the same call with
        // loading false shows it once the count is 0.
        this.showEmpty = showEmpty && !loading
        (emptyView as? TextView)?.text = message
        updateEmptyView()
    }

    private fun updateEmptyView() {
        // No adapter counts as zero rows.
        val empty = showEmpty && (adapter?.itemCount ?: 0) == 0
        emptyView?.visibility = if (empty) View.VISIBLE else View.GONE
    }
}
