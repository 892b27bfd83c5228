/*
 * Hilt module that provides the app-wide singletons: one OkHttpClient shared by every network
 * client, the Room database and the fused location client. DAOs are unscoped but all come from the
 * single database instance.
 */
package com.syterex.app.di

import android.content.Context
import androidx.room.Room
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.syterex.app.data.local.AppDatabase
import com.syterex.app.data.local.RouteDao
import com.syterex.app.data.local.SavedLocationDao
import com.syterex.app.data.local.SavedRouteDao
import com.syterex.app.data.local.TripDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /**
     * Only the read timeout changes from OkHttp's defaults. A gap of more than 60 seconds between
     * streamed chat lines fails the read.
     */
    @Provides @Singleton
    fun provideOkHttpClient(): OkHttpClient =
        OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()

    /**
     * The database file is named here, and changing the name would open an empty database.
     */
    @Provides @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "syterex.db").build()

    /**
     * This is unscoped, so a new call to the database's DAO getter is made for each injection,
     * always on the one database.
     */
    @Provides fun provideTripDao(db: AppDatabase): TripDao = db.tripDao()
    @Provides fun provideRouteDao(db: AppDatabase): RouteDao = db.routeDao()
    @Provides fun provideSavedLocationDao(db: AppDatabase): SavedLocationDao = db.savedLocationDao()
    @Provides fun provideSavedRouteDao(db: AppDatabase): SavedRouteDao = db.savedRouteDao()

    @Provides @Singleton
    fun provideFusedLocationProviderClient(@ApplicationContext context: Context): FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)
}
