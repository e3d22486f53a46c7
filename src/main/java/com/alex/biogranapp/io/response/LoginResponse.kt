/*
 * Login reply holding a success flag, a nullable user and the JWT string.
 */
package com.alex.biogranapp.io.response

import com.alex.biogranapp.model.User

data class LoginResponse(
    val success: Boolean,
    val user: User?,
    val jwt:String
)
