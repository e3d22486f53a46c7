/*
 * Describes one stock product with its batch, composition, price, stock and expiry date.
 */
package com.alex.biogranapp.model

import java.io.Serializable

/**
 * Implementing Serializable lets a whole product be written and restored through Java
 * serialization.
 */
data class Product(
    val id: Int,
    val lote: String,
    val name: String,
    val description: String,
    val category: String,
    val usage_details: String,
    val chemical_composition: String,
    val price: String,
    val stock: Int,
    val expiration_date: String
) : Serializable
