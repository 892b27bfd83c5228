/*
 * Before launch, commits the flags that mark the profile as given. It then opens the app's
 * database file by its name, runs the rows block on it and closes it, so the app opens the file
 * fresh.
 */
package com.syterex.app

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.syterex.app.data.local.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * State the app finds on launch (order it before the compose rule): the profile already given,
 * and rows written into the app's own database file before the app opens it.
 */
class Presets(private val rows: suspend (AppDatabase) -> Unit = {}) : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // commit() writes synchronously, so the flags are on disk before the activity starts.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
            .putBoolean("captured", true).putBoolean("synced", true).commit()
        val db = Room.databaseBuilder(context, AppDatabase::class.java, "syterex.db").allowMainThreadQueries().build()
        runBlocking { rows(db) }
        db.close()
    }
}
