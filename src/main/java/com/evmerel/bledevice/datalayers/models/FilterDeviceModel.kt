/*
 * Serializable filter entry with icon, name and type; selected by default.
 */
package com.evmerel.bledevice.datalayers.models

import java.io.Serializable

data class FilterDeviceModel(
    var deviceIcon: Int,
    var deviceName: String,
    var isSelect: Boolean = true,
    var deviceType: Int,
): Serializable
