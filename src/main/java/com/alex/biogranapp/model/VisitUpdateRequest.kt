/*
 * Carries the status, diagnosis, treatment, notes and prescription list sent to update a visit.
 */
package com.alex.biogranapp.model

data class VisitUpdateRequest(
    val status: String,
    val diagnosis: String,
    val treatment: String,
    val notes: String,
    val prescriptions: List<PrescriptionRequest>
)
