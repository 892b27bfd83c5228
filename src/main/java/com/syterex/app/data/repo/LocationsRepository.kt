/*
 * Singleton that hands each saved-location read and write straight to the injected
 * SavedLocationDao and exposes the DAO's Flow unchanged, so observers follow the stored list.
 */
package com.syterex.app.data.repo

import com.syterex.app.data.local.SavedLocation
import com.syterex.app.data.local.SavedLocationDao
import com.syterex.app.data.model.Category
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Singleton
class LocationsRepository @Inject constructor(
    private val dao: SavedLocationDao,
) {
    fun observeAll(): Flow<List<SavedLocation>> = dao.observeAll()

    suspend fun save(location: SavedLocation): Long = dao.insert(location)

    suspend fun allNames(): List<String> = dao.allNames()

    suspend fun delete(location: SavedLocation) {
        dao.delete(location)
    }

    /** Promote a place to a user location under the chosen category. */
    suspend fun promoteToUser(location: SavedLocation, category: Category) {
        // Only the id reaches the DAO, so edits to other fields of the passed object are not
        // written here; setCategory below works the same way.
        dao.promoteToUser(location.id, category)
    }

    /** Re-tag a place's category. */
    suspend fun setCategory(location: SavedLocation, category: Category) {
        dao.setCategory(location.id, category)
    }
}
