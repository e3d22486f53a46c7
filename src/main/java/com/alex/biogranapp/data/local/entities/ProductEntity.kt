/*
 * One catalogue product keyed by a caller-supplied id that Room does not generate, so inserting
 * the same id replaces the stored row; price and expirationDate are held as text.
 */
package com.alex.biogranapp.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "products")
data class ProductEntity(
    @PrimaryKey val id: Int,
    val lote: String,
    val name: String,
    val description: String,
    val category: String,
    val usageDetails: String,
    val chemicalComposition: String,
    val price: String,
    val stock: Int,
    val expirationDate: String
)
