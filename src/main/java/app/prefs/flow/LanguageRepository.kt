/*
 * Stores the SDK's preference values in a single DataStore file under the app's files directory.
 * It reads a key's current value once through a flow and writes through edit. getInstance keeps
 * one repository per process, as DataStore allows only one active instance per file.
 */
package app.prefs.flow

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import java.io.File

/**
 * The SDK's preferences (ETags, fetch times), one DataStore per process.
 */
class LanguageRepository private constructor(context: Context) {

    private val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create {
        File(context.filesDir, "datastore/solrinia.preferences_pb")
    }

    /**
     * first() takes the current snapshot and stops collecting; a missing key gives null.
     */
    suspend fun getString(key: Preferences.Key<String>): String? =
        PreferenceKeyFlow(dataStore.data, key).first() as String?

    suspend fun getLong(key: Preferences.Key<Long>, default: Long): Long =
        PreferenceKeyValueFlow(dataStore.data, key, default).first() as Long

    /**
     * edit runs as one read-modify-write, so concurrent puts don't lose each other's keys.
     */
    suspend fun <T> putValue(key: Preferences.Key<T>, value: T) {
        dataStore.edit { it[key] = value }
    }

    /** Records now as the language's last network fetch */
    suspend fun recordFetch(language: String) {
        // There is one key per language, e.g. last_network_fetch_fr for "fr".
        putValue(longPreferencesKey("last_network_fetch_$language"), System.currentTimeMillis())
    }

    companion object {
        val CATALOG_ETAG_KEY = stringPreferencesKey("catalog_etag")
        val META_ETAG_KEY = stringPreferencesKey("meta_etag")

        @Volatile
        private var instance: LanguageRepository? = null

        fun getInstance(context: Context): LanguageRepository = instance ?: synchronized(this) {
            instance ?: LanguageRepository(context.applicationContext).also { instance = it }
        }
    }
}
