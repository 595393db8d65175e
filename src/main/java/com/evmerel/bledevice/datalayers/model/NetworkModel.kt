/*
 * Holds a title and value as text, read-only, like DisplayModel.
 */
package com.evmerel.bledevice.datalayers.model

class NetworkModel(
    val title: String,
    val value: String,
)
