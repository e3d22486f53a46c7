/*
 * Holds an availability response: a map of agronomist availabilities keyed by string, plus untyped
 * selected schedules.
 */
package com.alex.biogranapp.model

data class DisponibilidadResponse(
    val availabilities: Map<String, AgronomistDisponibilidad>?,
    val selectedSchedules: Any?
)
