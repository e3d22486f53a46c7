/*
 * Holds one visit as Gson reads it from JSON, with SerializedName mapping snake_case keys such as
 * customer_id onto camelCase properties. The customer, agronomist, diagnosis, treatment, notes and
 * prescriptions fields are nullable and may be absent.
 */
package com.alex.biogranapp.model

import com.google.gson.annotations.SerializedName

data class VisitResponse(
    val id: Int,
    @SerializedName("customer_id") val customerId: Int,
    @SerializedName("agronomist_id") val agronomistId: Int,
    val date: String,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    val duration: Int,
    val observations: String,
    val status: Int,
    val customer: CustomerData?,
    val agronomist: AgronomistData?,
    val diagnosis: String?,
    val treatment: String?,
    val notes: String?,
    val prescriptions: List<PrescriptionResponse>?
)
