/*
 * Resolves each lookup through a SmartCache, then the SQLite store on the IO dispatcher, and on a
 * miss may run a network refresh and read the store again. Syncs write to the store, clear the
 * language's cache and emit the language on a shared flow, which getFlow subscribers turn into a
 * fresh lookup. The three dependency fields must be set, database last, before lookups reach past
 * the cache.
 */
package com.solrinia.sdk

import android.util.Log
import app.catalog.FullCatalogSync
import app.catalog.NetworkRefresh
import app.catalog.SmartCache
import app.catalog.SmartCacheStats
import app.data.ErrorResult
import app.data.NetworkErrorResult
import app.data.NotModifiedResult
import app.data.SuccessResult
import app.prefs.flow.LanguageRepository
import app.sync.Catalog
import app.sync.CatalogRepository
import com.solrinia.sdk.database.SolriniaDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Looks translated strings up (cache, then local store, then the server) and keeps them in sync.
 * Set up by SdkInitializer.
 */
object StringProvider {
    var languageRepository: LanguageRepository? = null
    var catalogRepository: CatalogRepository? = null
    var database: SolriniaDatabase? = null

    private val cache = SmartCache()

    /** Languages whose strings just changed */
    private val changedLanguages = MutableSharedFlow<String>(extraBufferCapacity = 64)

    fun isInitialized(): Boolean = database != null

    fun deviceLocale(): String = Locale.getDefault().language

    /**
     * Returns the string, or "??" and the key when neither the store nor, with networkFallback,
     * a refresh from the server has it.
     */
    suspend fun get(key: String, language: String, networkFallback: Boolean): String {
        // A cache hit returns without switching threads.
        cache.get(key, language)?.let { return it }
        return withContext(Dispatchers.IO) {
            var value = database?.stringDao()?.getString(language, key)
            // The network is tried only on a store miss, and only when a server URL was
            // configured.
            if (value == null && networkFallback && catalogRepository != null) {
                refresh(language)
                value = database?.stringDao()?.getString(language, key)
            }
            // A miss returns "??" plus the key, e.g. "??app.none", and is not cached, so the next
            // call checks the store again.
            value?.also { cache.put(key, it, language) } ?: "??$key"
        }
    }

    /** Emits the string now and again after each change of its language */
    fun getFlow(key: String, language: String): Flow<String> =
        changedLanguages.onSubscription { emit(language) }.filter { it == language }.map { get(key, language, false) }

    fun updateDatabaseFromCatalog(catalog: Catalog, language: String) {
        // replace = true drops the language's strings that are absent from the catalog.
        database?.stringDao()?.putStrings(language, catalog.strings, replace = true)
    }

    fun clearLanguageCache(language: String) {
        cache.clearLanguage(language)
        // tryEmit never suspends. With 64 spare slots it fails only when slow subscribers fill
        // them, and with no subscriber the value is dropped.
        changedLanguages.tryEmit(language)
    }

    fun getCacheStats(): SmartCacheStats = cache.stats()

    suspend fun performFullCatalogSync(language: String): Boolean = FullCatalogSync(language).execute()

    /** Full sync on the first fetch, else a delta sync when the server's meta file changed */
    suspend fun refresh(language: String): Boolean = NetworkRefresh(language).execute()

    suspend fun performDeltaSync(language: String, sinceMillis: Long): Boolean {
        return when (val result = catalogRepository?.getAllDeltaUpdates(language, sinceMillis, null)) {
            is SuccessResult -> {
                // Deltas merge into the store without replace, so unchanged strings stay.
                database?.stringDao()?.putStrings(language, result.data.associate { it.key to it.value })
                languageRepository?.recordFetch(language)
                // This runs after the write, so flow subscribers re-read the new values rather
                // than a stale cache.
                clearLanguageCache(language)
                true
            }

            is NotModifiedResult -> true

            is ErrorResult -> {
                Log.e("SolriniaSDK", "Delta sync failed for $language: ${result.message}")
                false
            }

            is NetworkErrorResult -> {
                Log.e("SolriniaSDK", "Delta sync network error for $language: ${result.exception.message}")
                false
            }

            // No repository configured counts as a failed sync.
            null -> false
        }
    }
}
