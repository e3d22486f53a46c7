/*
 * Room database that keeps visits, products, prescriptions and pending updates in one SQLite file
 * and exposes one DAO for each table. getDatabase builds a single process-wide instance on its
 * first call and returns that same instance afterwards, so callers fetch it and then ask it for a
 * DAO. The schema is at version 1, and the destructive fallback means a version change with no
 * migration drops the existing tables and their data instead of failing.
 */
package com.alex.biogranapp.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.alex.biogranapp.data.local.dao.PendingUpdateDao
import com.alex.biogranapp.data.local.dao.PrescriptionDao
import com.alex.biogranapp.data.local.dao.ProductDao
import com.alex.biogranapp.data.local.dao.VisitDao
import com.alex.biogranapp.data.local.entities.PendingUpdateEntity
import com.alex.biogranapp.data.local.entities.PrescriptionEntity
import com.alex.biogranapp.data.local.entities.ProductEntity
import com.alex.biogranapp.data.local.entities.VisitEntity

@Database(
    entities = [
        VisitEntity::class,
        ProductEntity::class,
        PrescriptionEntity::class,
        PendingUpdateEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun visitDao(): VisitDao
    abstract fun productDao(): ProductDao
    abstract fun prescriptionDao(): PrescriptionDao
    abstract fun pendingUpdateDao(): PendingUpdateDao

    companion object {
        /**
         * The field is volatile, so the instance written inside the lock is seen by threads that
         * read it on the fast path outside the lock.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // applicationContext keeps the database from holding a reference to an Activity or
                // other short-lived context. INSTANCE is read again under the lock, so a thread that
                // waited here takes the instance another thread built.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "biogran_database"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
