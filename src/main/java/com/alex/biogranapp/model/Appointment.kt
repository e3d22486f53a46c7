/*
 * Summarizes a booked appointment by agronomist name plus date and time strings.
 */
package com.alex.biogranapp.model

data class Appointment(
    val id: Int,
    val agronomoName: String,
    val scheduledDate: String,
    val scheduledTime: String
)
