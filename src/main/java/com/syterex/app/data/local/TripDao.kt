/*
 * Room access to trips and their trip_points and trip_media rows. A trip is inserted first to get
 * its generated id, which points and media then carry as tripId. insertTripWithPoints does both
 * steps in one transaction. A trip with a null endedAt stays out of observeTrips until endTrip
 * sets it. The count queries look up trips by start time or by planned name.
 */
package com.syterex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface TripDao {
    @Insert suspend fun insertTrip(trip: Trip): Long
    @Insert suspend fun insertPoint(point: TripPoint)
    @Insert suspend fun insertPoints(points: List<TripPoint>)

    /** Inserts a trip and the points made for its new id in one transaction: both or neither. */
    @Transaction
    suspend fun insertTripWithPoints(trip: Trip, points: (tripId: Long) -> List<TripPoint>): Long {
        // The points lambda runs only after this insert returns the new id, so each point can
        // carry it as tripId.
        val tripId = insertTrip(trip)
        insertPoints(points(tripId))
        return tripId
    }

    @Insert suspend fun insertMedia(media: TripMedia): Long

    @Query("UPDATE trips SET endedAt = :endedAt WHERE id = :id")
    suspend fun endTrip(id: Long, endedAt: Long)

    @Query("DELETE FROM trip_points WHERE tripId = :tripId")
    suspend fun deletePoints(tripId: Long)

    /** completed and planned trips — one still recording (endedAt == null) is left out */
    @Query("SELECT * FROM trips WHERE endedAt IS NOT NULL ORDER BY startedAt DESC")
    fun observeTrips(): Flow<List<Trip>>

    /**
     * Returns null when no trip has this id.
     */
    @Query("SELECT * FROM trips WHERE id = :id")
    suspend fun trip(id: Long): Trip?

    @Query("SELECT * FROM trip_points WHERE tripId = :tripId ORDER BY timestamp")
    suspend fun points(tripId: Long): List<TripPoint>

    /**
     * Counts the trip's points without loading them.
     */
    @Query("SELECT COUNT(*) FROM trip_points WHERE tripId = :tripId")
    suspend fun pointCount(tripId: Long): Int

    @Query("UPDATE trips SET activity = :activity WHERE id = :id")
    suspend fun setActivity(id: Long, activity: String)

    /**
     * A null url clears the cover image.
     */
    @Query("UPDATE trips SET imageUrl = :url WHERE id = :id")
    suspend fun setTripImage(id: Long, url: String?)

    @Query("UPDATE trips SET catalogId = :catalogId WHERE id = :id")
    suspend fun setTripCatalogId(id: Long, catalogId: String?)

    @Query("UPDATE trip_media SET description = :description WHERE id = :id")
    suspend fun setMediaDescription(id: Long, description: String)

    @Query("DELETE FROM trip_media WHERE tripId = :tripId")
    suspend fun deleteMediaForTrip(tripId: Long)

    /**
     * Removes only the trips row; its points and media are removed through deletePoints and
     * deleteMediaForTrip.
     */
    @Query("DELETE FROM trips WHERE id = :id")
    suspend fun deleteTrip(id: Long)

    @Query("SELECT * FROM trip_media WHERE tripId = :tripId ORDER BY timestamp")
    suspend fun mediaForTrip(tripId: Long): List<TripMedia>

    @Query("SELECT * FROM trip_media ORDER BY timestamp")
    fun observeAllMedia(): Flow<List<TripMedia>>

    /** trips started within a minute of startedAt */
    @Query("SELECT COUNT(*) FROM trips WHERE startedAt BETWEEN :startedAt - 60000 AND :startedAt + 60000")
    suspend fun countByStart(startedAt: Long): Int

    /** planned trips (activity "planned") with the given name */
    @Query("SELECT COUNT(*) FROM trips WHERE name = :name AND activity = 'planned'")
    suspend fun countPlannedByName(name: String): Int

    /**
     * Matches startedAt exactly, unlike countByStart, which for startedAt = 1,000,000 counts trips
     * from 940,000 to 1,060,000 inclusive.
     */
    @Query("SELECT COUNT(*) FROM trips WHERE startedAt = :startedAt")
    suspend fun countTripByStart(startedAt: Long): Int
}
