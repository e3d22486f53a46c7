package com.alex.biogranapp.model

/**
 * Phone and user are nullable; name and email are always required.
 */
data class CustomerData(
    val id: Int,
    val name: String,
    val email: String,
    val phone: String?,
    val user: UserData? // Incluye el usuario asociado
)
