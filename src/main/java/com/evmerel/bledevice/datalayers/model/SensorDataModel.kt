/*
 * Wraps a single sensor name, with data-class equality by that name.
 */
package com.evmerel.bledevice.datalayers.model

data class SensorDataModel(
    val SensorName: String
)
