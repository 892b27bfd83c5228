package com.syterex.app.data.importer

import android.content.Context
import com.syterex.app.data.local.SavedLocation
import com.syterex.app.data.local.SavedLocationDao
import com.syterex.app.data.model.Category
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Loads the bundled park registry (assets/state_parks.json) into saved locations, skipping
 * parks whose name is already saved.
 */
@Singleton
class ParksPackImporter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dao: SavedLocationDao,
) {
    /**
     * Unknown keys are ignored so extra fields in the asset don't fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun import(): Int = withContext(Dispatchers.IO) {
        val raw = context.assets.open("state_parks.json").bufferedReader().use { it.readText() }
        val parks = json.decodeFromString<List<ParkEntry>>(raw)
        // Matching is by exact name only, and duplicate names inside the asset both pass this
        // filter.
        val existing = dao.allNames().toHashSet()
        val fresh = parks.filter { it.name !in existing }.map { p ->
            SavedLocation(
                name = p.name,
                category = Category.PARK,
                lat = p.lat,
                lng = p.lng,
                note = p.state,
                websiteUrl = p.website,
                source = "registry",
                imageUrl = p.image,
                imageCredit = p.imageCredit,
            )
        }
        dao.insertAll(fresh)
        // One-time backfill of registry images for every park that has one, tracked by its own
        // preference flag so it also reaches rows that were already saved.
        val prefs = context.getSharedPreferences("parks_pack", Context.MODE_PRIVATE)
        // The flag is written only after the loop, so a failure partway through leaves it unset
        // and the backfill runs again on the next import.
        if (!prefs.getBoolean("images_backfilled_v1", false)) {
            for (p in parks) if (p.image != null) dao.backfillRegistryImage(p.name, p.image, p.imageCredit)
            prefs.edit().putBoolean("images_backfilled_v1", true).apply()
        }
        // Counts only newly inserted parks; this is 0 once every park is already saved.
        fresh.size
    }
}
