/*
 * Carries one prescription to send, naming the product with dosage and frequency.
 */
package com.alex.biogranapp.model

data class PrescriptionRequest(
    val product_name: String,
    val dosage: String,
    val frequency: String
)
