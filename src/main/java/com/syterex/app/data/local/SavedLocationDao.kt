/*
 * Room access to the saved_locations table. observeAll emits the list newest first and emits again
 * whenever the table changes. The suspend methods insert, delete or update single columns.
 */
package com.syterex.app.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.syterex.app.data.model.Category
import kotlinx.coroutines.flow.Flow

@Dao
interface SavedLocationDao {
    @Query("SELECT * FROM saved_locations ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<SavedLocation>>

    /**
     * Returns the id Room generated for the new row.
     */
    @Insert
    suspend fun insert(location: SavedLocation): Long

    /**
     * A row whose nonzero id already exists is skipped, and the rest of the batch is still
     * inserted.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(locations: List<SavedLocation>)

    @Query("SELECT name FROM saved_locations")
    suspend fun allNames(): List<String>

    @Delete
    suspend fun delete(location: SavedLocation)

    /** sets the registry image only on rows that have no image yet; an existing one is never overwritten */
    @Query("UPDATE saved_locations SET imageUrl = :imageUrl, imageCredit = :imageCredit " +
        "WHERE imageUrl IS NULL AND name = :name COLLATE NOCASE")
    /**
     * The name match ignores letter case, and every matching row without an image is updated.
     */
    suspend fun backfillRegistryImage(name: String, imageUrl: String, imageCredit: String?)

    @Query("UPDATE saved_locations SET category = :category WHERE id = :id")
    suspend fun setCategory(id: Long, category: Category)

    @Query("UPDATE saved_locations SET source = 'user', category = :category WHERE id = :id")
    suspend fun promoteToUser(id: Long, category: Category)
}
