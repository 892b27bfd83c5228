/*
 * Room access to saved_routes. observeAll streams routes newest first, and get returns null for an
 * unknown id.
 */
package com.syterex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SavedRouteDao {
    @Query("SELECT * FROM saved_routes ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<SavedRoute>>

    @Query("SELECT * FROM saved_routes WHERE id = :id")
    suspend fun get(id: Long): SavedRoute?

    @Insert
    suspend fun insert(route: SavedRoute): Long

    /**
     * An id with no row deletes nothing.
     */
    @Query("DELETE FROM saved_routes WHERE id = :id")
    suspend fun delete(id: Long)
}
