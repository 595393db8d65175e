/*
 * Holds a title and value as text, both fixed after construction.
 */
package com.evmerel.bledevice.datalayers.model

class DisplayModel(
    val title: String,
    val value: String,
)
