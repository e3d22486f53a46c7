/*
 * A user record where only profile_photo_url and created_at are declared nullable.
 */
package com.alex.biogranapp.model

data class User(
    val id: Int,
    val name: String,
    val email: String,
    val dni: String,
    val phone: String,
    val address: String,
    val role_id: Int,
    val profile_photo_url: String?,
    val created_at: String?
)
