/*
 * Describes one visit record as read from Firebase Realtime Database, naming the agronomist and
 * the customer with the visit's date, times and notes.
 */
package com.alex.biogranapp.model

import com.google.firebase.database.IgnoreExtraProperties

/**
 * Defaults on every field give the no-argument constructor Firebase needs to build the object, and
 * extra keys in the stored data are ignored.
 */
@IgnoreExtraProperties
data class FirebaseVisit (
    val agronomo: String? = null,
    val cliente: String? = null,
    val date: String? = null,
    val end_time: String? = null,
    val id_agronomist: Int? = null,
    val id_customer: Int? = null,
    val message: String? = null,
    val observations: String? = null,
    val start_time: String? = null
)
