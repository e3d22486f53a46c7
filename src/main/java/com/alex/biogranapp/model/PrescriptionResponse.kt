/*
 * Reads back a prescription, which refers to its product by numeric id.
 */
package com.alex.biogranapp.model

import com.google.gson.annotations.SerializedName

data class PrescriptionResponse(
    @SerializedName("product_id") val productId: Int,
    val dosage: String,
    val frequency: String
)
