/*
 * Runs parameterized queries on the helper's database and closes each cursor through use. Writes
 * for a language go through putStrings, which batches them in one transaction and can first wipe
 * the language.
 */
package com.solrinia.sdk.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Reads and writes the strings table: one value per language and key.
 */
class StringDao(private val helper: SQLiteOpenHelper) {

    /**
     * Given the primary key, at most one row matches; no match gives null.
     */
    fun getString(language: String, key: String): String? =
        helper.readableDatabase.rawQuery(
            "SELECT value FROM strings WHERE language = ? AND key = ?", arrayOf(language, key)
        ).use { if (it.moveToFirst()) it.getString(0) else null }

    fun getStringCountForLanguage(language: String): Int =
        helper.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM strings WHERE language = ?", arrayOf(language)
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    fun getLanguages(): List<String> =
        helper.readableDatabase.rawQuery("SELECT DISTINCT language FROM strings", null).use {
            // Reads rows until moveToNext fails. The language column is NOT NULL, so no row ends
            // the sequence early.
            generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
        }

    /** Writes the strings in one transaction; with replace, the language's other strings go */
    fun putStrings(language: String, strings: Map<String, String>, replace: Boolean = false) {
        val db = helper.writableDatabase
        // If any insert throws, endTransaction rolls back without setTransactionSuccessful. The
        // delete is then undone too, and the language keeps its old strings.
        db.beginTransaction()
        try {
            if (replace) db.delete("strings", "language = ?", arrayOf(language))
            strings.forEach { (key, value) ->
                db.insertWithOnConflict("strings", null, ContentValues().apply {
                    put("language", language)
                    put("key", key)
                    put("value", value)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun deleteLanguage(language: String) {
        helper.writableDatabase.delete("strings", "language = ?", arrayOf(language))
    }
}
