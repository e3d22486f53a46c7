/*
 * A visit linking customer and agronomist ids; times are strings and duration is an integer.
 */
package com.alex.biogranapp.model

data class Visit(
    val customer_id: Int,
    val agronomist_id: Int,
    val date: String,
    val start_time: String,
    val end_time: String,
    val duration: Int,
    val observations: String
)
