/*
 * One queued change to a visit's status, diagnosis, treatment and notes, where id 0 lets Room
 * generate the key.
 */
package com.alex.biogranapp.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_updates")
data class PendingUpdateEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val visitId: Int,
    val status: Int,
    val diagnosis: String,
    val treatment: String,
    val notes: String
)
