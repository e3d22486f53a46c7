/*
 * Stores and reads prescriptions by the visit they belong to, so deleting by visitId and then
 * inserting lets a caller replace a visit's whole list.
 */
package com.alex.biogranapp.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.alex.biogranapp.data.local.entities.PrescriptionEntity

@Dao
interface PrescriptionDao {
    /**
     * Rows passed with id 0 get a new generated key, so REPLACE only overwrites rows that carry an
     * existing id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPrescriptions(prescriptions: List<PrescriptionEntity>)

    @Query("SELECT * FROM prescriptions WHERE visitId = :visitId")
    suspend fun getPrescriptionsByVisitId(visitId: Int): List<PrescriptionEntity>

    @Query("DELETE FROM prescriptions WHERE visitId = :visitId")
    suspend fun deletePrescriptionsByVisitId(visitId: Int)
}
