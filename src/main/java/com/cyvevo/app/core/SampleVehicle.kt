package com.cyvevo.app.core

/** A sample vehicle; a null field is treated as unknown. */
data class SampleVehicle(
    val description: String,
    val available: Boolean?,
    val askingPriceDollars: Int?,
)
