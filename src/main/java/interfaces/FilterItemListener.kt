/*
 * Gets the tapped row's model and its bind-time position.
 */
package interfaces

import com.evmerel.bledevice.datalayers.models.FilterDeviceModel

interface FilterItemListener {
    fun onFilterItemClick(filterDeviceModel: FilterDeviceModel, position: Int)
}
