/*
 * Models a loaded visit record with its diagnosis, treatment, notes, prescriptions and timestamps.
 */
package com.alex.biogranapp.model

import com.google.gson.annotations.SerializedName

/**
 * SerializedName maps the snake_case JSON keys to these camelCase properties, and the fields typed
 * nullable may be absent.
 */
data class LoadVisitResponse(
    val id: Int,
    @SerializedName("visit_id") val visitId: Int,
    val diagnosis: String?,
    val treatment: String?,
    val notes: String?,
    val prescriptions: List<PrescriptionResponse>?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("updated_at") val updatedAt: String?
)
