/*
 * Holds an agronomist's id with an optional linked user record.
 */
package com.alex.biogranapp.model

data class Agronomist(
    val id: Int,
    val user: User?
)
