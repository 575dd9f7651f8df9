package com.evrovia.allpointsrewards.model.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's local store: one SQLite database. Each DAO makes its own table in it when first
 * used (`CREATE TABLE IF NOT EXISTS`), through [writableDatabase].
 */
class AppDatabase(context: Context) : SQLiteOpenHelper(context, "allpointrewards.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The tables are made by their DAOs.
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // One version so far.
    }

    /** Empties every table: the cached data of the user who was logged in. */
    fun clearAll() {
        val db = writableDatabase
        db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'android_%' AND name NOT LIKE 'sqlite_%'", null)
            .use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList() }
            .forEach { db.delete("\"$it\"", null, null) }
    }
}
