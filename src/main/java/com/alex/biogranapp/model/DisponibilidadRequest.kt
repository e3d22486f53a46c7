/*
 * Carries a date and hour pair; toString prints both values quoted.
 */
package com.alex.biogranapp.model

data class DisponibilidadRequest(
    val date: String,
    val hour: String
) {
    override fun toString(): String {
        return "DisponibilidadRequest(date='$date', hour='$hour')"
    }
}
