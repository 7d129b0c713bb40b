/*
 * Chooses how to refresh one language's strings from the network. With no recorded fetch time or
 * no cached strings it runs a full catalog sync; otherwise it sends the stored meta ETag to the
 * catalog repository. An unchanged meta only records the fetch, a changed one starts a delta sync
 * from the last fetch time, a server error falls back to a full sync, and a network error or any
 * thrown exception yields false.
 */
package app.catalog

import android.util.Log
import androidx.datastore.preferences.core.longPreferencesKey
import com.solrinia.sdk.StringProvider
import app.data.ErrorResult
import app.data.NetworkErrorResult
import app.data.NotModifiedResult
import app.data.SuccessResult
import app.prefs.flow.LanguageRepository

/**
 * Handles network refresh using meta files (graceful degradation).
 */
internal class NetworkRefresh(private val language: String) {
    suspend fun execute(): Boolean {
        return try {
            val lastNetworkFetch = StringProvider.languageRepository
                ?.getLong(longPreferencesKey("last_network_fetch_$language"), 0L) ?: 0L

            val database = StringProvider.database
            val cachedStringCount =
                database?.stringDao()?.getStringCountForLanguage(language) ?: 0

            // A time of 0L, which is also the default when the key is absent, or an empty local
            // table leaves no base for a delta, so both cases take the full path.
            if (lastNetworkFetch == 0L || cachedStringCount <= 0) {
                return StringProvider.performFullCatalogSync(language)
            }

            // Subsequent syncs: Use meta file approach
            val etag = StringProvider.languageRepository?.getString(LanguageRepository.META_ETAG_KEY)

            // If catalogRepository is null, the !! throws, and the catch below turns that into
            // false.
            when (val metaResult = StringProvider.catalogRepository!!.fetchMeta(language, etag)) {
                is NotModifiedResult -> {
                    StringProvider.languageRepository?.recordFetch(language)
                    true
                }

                is SuccessResult -> {
                    // The new meta ETag is saved only after the delta succeeds, so a failed delta
                    // is fetched again; the delta result becomes the return value.
                    val synced = StringProvider.performDeltaSync(language, lastNetworkFetch)
                    if (synced) {
                        StringProvider.languageRepository?.putValue(LanguageRepository.META_ETAG_KEY, metaResult.data.etag)
                    }
                    synced
                }

                is ErrorResult -> {
                    Log.w(
                        "SolriniaSDK",
                        "Meta check failed for $language (${metaResult.code}): ${metaResult.message} - falling back to full catalog"
                    )
                    StringProvider.performFullCatalogSync(language)
                }

                is NetworkErrorResult -> {
                    // Unlike an ErrorResult, a network error gets no full-sync fallback, and the
                    // stored ETags stay as they were.
                    Log.e(
                        "SolriniaSDK",
                        "Meta check network error for $language: ${metaResult.exception.message}"
                    )
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(
                "SolriniaSDK",
                "Exception during network refresh for $language: ${e.message}",
                e
            )
            false
        }
    }
}
