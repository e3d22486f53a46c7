package com.alex.biogranapp.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Optional fields default to null until the visit has them; dates and times stay raw strings.
 */
@Entity(tableName = "visits")
data class VisitEntity(
    @PrimaryKey val id: Int,
    val agronomistId: Int,
    val customerId: Int,
    val date: String,
    val startTime: String,
    val endTime: String,
    val observations: String,
    val status: Int,
    val clientName: String,     // nombre del cliente
    val agronomistName: String,
    // campos opcionales (null si aún no los tiene)
    val diagnosis: String? = null,
    val treatment: String? = null,
    val notes: String? = null
)
