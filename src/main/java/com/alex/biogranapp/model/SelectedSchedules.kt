/*
 * Holds an agronomist id, schedule strings, times and a duration; every field is nullable.
 */
package com.alex.biogranapp.model

data class SelectedSchedules(
    val agronomist_id: String?,
    val schedules: List<String>?,
    val start_time: String?,
    val end_time: String?,
    val duration: String?
)
