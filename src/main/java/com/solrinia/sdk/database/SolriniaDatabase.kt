/*
 * Opens the strings database through SQLiteOpenHelper, creating its single table on first open,
 * and hands out the one StringDao bound to it. getInstance keeps one helper per process.
 */
package com.solrinia.sdk.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The local store of translated strings, one per process.
 */
class SolriniaDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "solrinia_strings.db", null, 1) {

    private val stringDao = StringDao(this)

    fun stringDao(): StringDao = stringDao

    override fun onCreate(db: SQLiteDatabase) {
        // The (language, key) primary key is what lets StringDao's REPLACE inserts overwrite a
        // value.
        db.execSQL(
            "CREATE TABLE strings (language TEXT NOT NULL, key TEXT NOT NULL, value TEXT NOT NULL, " +
                "PRIMARY KEY (language, key))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        @Volatile
        private var instance: SolriniaDatabase? = null

        fun getInstance(context: Context): SolriniaDatabase = instance ?: synchronized(this) {
            instance ?: SolriniaDatabase(context.applicationContext).also { instance = it }
        }
    }
}
