/*
 * Holds client identity and contact fields; toString yields just the name.
 */
package com.alex.biogranapp.model

data class Cliente(
    val id: Int,
    val name: String,
    val document_number: String,
    val email: String
) {
    override fun toString(): String = name
}
