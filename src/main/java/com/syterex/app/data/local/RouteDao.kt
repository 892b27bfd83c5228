/*
 * Reads and edits the route_stops table, ordering stops by seq. For a mid-route insert, shiftAfter
 * must run before insert so the new seq does not repeat an existing one; seq values may have gaps
 * after deletes.
 */
package com.syterex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RouteDao {
    /**
     * Emits a fresh ordered list whenever route_stops changes, unlike stopsOnce, which reads a
     * single snapshot.
     */
    @Query("SELECT * FROM route_stops ORDER BY seq")
    fun observeStops(): Flow<List<RouteStop>>

    @Query("SELECT * FROM route_stops ORDER BY seq")
    suspend fun stopsOnce(): List<RouteStop>

    /**
     * Returns null on an empty table, since SQL MAX over no rows yields NULL; stops with seq 0, 1
     * and 4 give 4.
     */
    @Query("SELECT MAX(seq) FROM route_stops")
    suspend fun maxSeq(): Int?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(stop: RouteStop): Long

    /**
     * This leaves a gap in seq, which inserts respect.
     */
    @Query("DELETE FROM route_stops WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM route_stops")
    suspend fun clear()

    @Query("UPDATE route_stops SET visited = :visited WHERE id = :id")
    suspend fun setVisited(id: Long, visited: Boolean)

    @Query("UPDATE route_stops SET nights = :nights WHERE id = :id")
    suspend fun setNights(id: Long, nights: Int)

    @Query("UPDATE route_stops SET name = :name, lat = :lat, lng = :lng WHERE id = :id")
    suspend fun updateStop(id: Long, name: String, lat: Double, lng: Double)

    /** Shift everything after afterSeq up by one to make room for an insert. */
    @Query("UPDATE route_stops SET seq = seq + 1 WHERE seq > :afterSeq")
    suspend fun shiftAfter(afterSeq: Int)

    /**
     * Passing all nulls clears the lodging, after which stayLat and stayLng fall back to the
     * stop's own coordinates.
     */
    @Query("UPDATE route_stops SET lodgingName = :name, lodgingLat = :lat, lodgingLng = :lng, lodgingWebsite = :website, lodgingPhone = :phone WHERE id = :id")
    suspend fun setLodging(id: Long, name: String?, lat: Double?, lng: Double?, website: String?, phone: String?)
}
