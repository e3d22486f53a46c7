/*
 * Names a time block between start and end times; toString yields only its label.
 */
package com.alex.biogranapp.model

data class BloqueHoras(
    val id: Int,
    val label: String,
    val start_time: String,
    val end_time: String
) {
    override fun toString(): String = label
}
