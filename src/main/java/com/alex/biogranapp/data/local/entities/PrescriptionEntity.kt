/*
 * One prescribed product with its dosage and frequency, tied to a visit by a plain visitId column.
 */
package com.alex.biogranapp.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "prescriptions")
data class PrescriptionEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val visitId: Int,
    val productName: String,
    val dosage: String,
    val frequency: String
)
