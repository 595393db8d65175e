/*
 * Shows a list of FilterDeviceModel rows in filter_device_item views and passes taps to a
 * FilterItemListener. Selection is only displayed here and never changed. The adapter reads the
 * caller's ArrayList directly, so the caller updates the models and then notifies the adapter to
 * redraw.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.evmerel.bledevice.R
import com.evmerel.bledevice.datalayers.models.FilterDeviceModel
import interfaces.FilterItemListener

/**
 * One row per device group: its icon, its name and whether it is selected. A row click goes to
 * the listener.
 */
class FilterDeviceAdapter(
    private val context: Context,
    private val listener: FilterItemListener,
    private val list: ArrayList<FilterDeviceModel>
) : RecyclerView.Adapter<FilterDeviceAdapter.FilterViewHolder>() {
    class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder =
        FilterViewHolder(LayoutInflater.from(context).inflate(R.layout.filter_device_item, parent, false))

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val model = list[position]
        holder.itemView.findViewById<AppCompatImageView>(R.id.filterIcon).setImageResource(model.deviceIcon)
        holder.itemView.findViewById<AppCompatTextView>(R.id.filterName).text = model.deviceName
        // Written on every bind, so a recycled row never keeps the previous model's check state.
        holder.itemView.findViewById<CheckBox>(R.id.filterSelected).isChecked = model.isSelect
        // Passes the position captured at bind time.
        holder.itemView.setOnClickListener { listener.onFilterItemClick(model, position) }
    }
}
