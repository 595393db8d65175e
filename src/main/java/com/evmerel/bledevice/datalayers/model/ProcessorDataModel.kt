/*
 * Mutable title and value pair; both default to empty strings.
 */
package com.evmerel.bledevice.datalayers.model

data class ProcessorDataModel(
    var titleName: String = "",
    var value: String = "",
)
