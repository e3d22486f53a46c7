/*
 * Caches the product catalogue in the products table, where a bulk insert overwrites rows sharing
 * an id and reads return either the full list or a single product.
 */
package com.alex.biogranapp.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.alex.biogranapp.data.local.entities.ProductEntity

@Dao
interface ProductDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProducts(products: List<ProductEntity>)

    @Query("SELECT * FROM products")
    suspend fun getAllProducts(): List<ProductEntity>

    /**
     * Returns null when no product has that id.
     */
    @Query("SELECT * FROM products WHERE id = :productId")
    suspend fun getProductById(productId: Int): ProductEntity?

    @Query("DELETE FROM products")
    suspend fun deleteAllProducts()
}
