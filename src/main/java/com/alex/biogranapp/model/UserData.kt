/*
 * Gson fills profilePhotoUrl from the profile_photo_url key; phone, address and photo are
 * nullable.
 */
package com.alex.biogranapp.model

import com.google.gson.annotations.SerializedName

data class UserData(
    val id: Int,
    val name: String,
    val email: String,
    val phone: String?,
    val address: String?,
    @SerializedName("profile_photo_url")
    val profilePhotoUrl: String?
)
