/*
 * Declares the Room database over six entity tables at schema version 3, exposing four DAO
 * accessors through which callers reach the stored data.
 */
package com.syterex.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [Trip::class, SavedRoute::class, SavedLocation::class, RouteStop::class, TripPoint::class, TripMedia::class],
    version = 3,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun tripDao(): TripDao
    abstract fun savedRouteDao(): SavedRouteDao
    abstract fun savedLocationDao(): SavedLocationDao
    abstract fun routeDao(): RouteDao
}
