package com.alex.biogranapp.model

import com.google.gson.annotations.SerializedName

// Representa los datos del agrónomo



data class AgronomistData(
    val id: Int,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("document_number") val documentNumber: String,
    val active: Int,
    val user: UserData? // Incluye el usuario asociado
)
