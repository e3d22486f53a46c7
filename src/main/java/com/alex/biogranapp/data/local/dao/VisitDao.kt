/*
 * Stores visits and reads or clears them by customer, by agronomist, by single id or all at once.
 * The matching delete and insert calls let a caller refresh one customer's or one agronomist's
 * visits without touching the others.
 */
package com.alex.biogranapp.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.alex.biogranapp.data.local.entities.VisitEntity

@Dao
interface VisitDao {
    /**
     * REPLACE overwrites a row with a conflicting key, so inserting a visit that is already stored
     * updates it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertVisits(visits: List<VisitEntity>)

    @Query("SELECT * FROM visits WHERE customerId = :customerId")
    suspend fun getVisitsByCustomer(customerId: Int): List<VisitEntity>

    @Query("SELECT * FROM visits WHERE agronomistId = :agronomistId")
    suspend fun getVisitsByAgronomist(agronomistId: Int): List<VisitEntity>

    /**
     * Returns null when no visit has that id.
     */
    @Query("SELECT * FROM visits WHERE id = :visitId")
    suspend fun getVisitById(visitId: Int): VisitEntity?

    @Query("DELETE FROM visits WHERE customerId = :customerId")
    suspend fun deleteVisitsByCustomer(customerId: Int)

    @Query("DELETE FROM visits WHERE agronomistId = :agronomistId")
    suspend fun deleteVisitsByAgronomist(agronomistId: Int)
    
    @Query("DELETE FROM visits")
    suspend fun deleteAllVisits()
}
