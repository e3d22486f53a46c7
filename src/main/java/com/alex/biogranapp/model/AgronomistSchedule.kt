/*
 * Stores one weekly working window for an agronomist, with its times and timestamps kept as
 * strings.
 */
package com.alex.biogranapp.model

data class AgronomistSchedule(
    val id: Int,
    val agronomist_id: Int,
    val day_of_week: Int,
    val start_time: String,
    val end_time: String,
    val created_at: String,
    val updated_at: String
)
