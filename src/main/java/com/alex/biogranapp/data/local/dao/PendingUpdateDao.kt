/*
 * Keeps a queue of visit updates in pending_updates, where a caller can load every queued row,
 * handle each one, and then delete each row it has finished with by its primary key.
 */
package com.alex.biogranapp.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.alex.biogranapp.data.local.entities.PendingUpdateEntity

@Dao
interface PendingUpdateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPendingUpdate(update: PendingUpdateEntity)

    @Query("SELECT * FROM pending_updates")
    suspend fun getAllPendingUpdates(): List<PendingUpdateEntity>

    @Delete
    suspend fun deletePendingUpdate(update: PendingUpdateEntity)
}
