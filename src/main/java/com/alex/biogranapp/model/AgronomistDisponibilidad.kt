/*
 * Pairs an agronomist with its schedule items; either part may be null.
 */
package com.alex.biogranapp.model

data class AgronomistDisponibilidad(
    val agronomist: Agronomist?,
    val schedules: List<ScheduleItem>?
)
