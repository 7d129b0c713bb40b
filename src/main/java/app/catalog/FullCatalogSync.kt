package app.catalog

import android.util.Log
import com.solrinia.sdk.StringProvider
import app.data.ErrorResult
import app.data.NetworkErrorResult
import app.data.NotModifiedResult
import app.data.SuccessResult
import app.prefs.flow.LanguageRepository

/**
 * Performs full catalog sync using ETag caching (graceful degradation).
 */
internal class FullCatalogSync(private val language: String) {
    /**
     * Returns true when local strings are current (new catalog stored or 304), false on any error
     * result or thrown exception.
     */
    suspend fun execute(): Boolean {
        return try {
            // With no repository or no stored ETag this is null, so the fetch is unconditional.
            val etag = StringProvider.languageRepository?.getString(LanguageRepository.CATALOG_ETAG_KEY)

            when (val result =
                StringProvider.catalogRepository!!.fetchFullCatalog(language, etag)) {
                is SuccessResult -> {
                    // The database is written before the ETag is saved, so if the update throws,
                    // the old ETag remains and the next sync refetches in full.
                    // Update database
                    StringProvider.updateDatabaseFromCatalog(result.data, language)

                    // Store new ETag
                    result.etag?.let { newEtag ->
                        StringProvider.languageRepository?.putValue(LanguageRepository.CATALOG_ETAG_KEY, newEtag)
                    }

                    // Record fetch time
                    StringProvider.languageRepository?.recordFetch(language)

                    // Clear cache
                    StringProvider.clearLanguageCache(language)

                    true
                }

                is NotModifiedResult -> {
                    // A 304 still counts as a completed fetch.
                    StringProvider.languageRepository?.recordFetch(language)
                    true
                }

                is ErrorResult -> {
                    Log.e("SolriniaSDK", "Full catalog sync failed for $language: ${result.message}")
                    false
                }

                is NetworkErrorResult -> {
                    Log.e(
                        "SolriniaSDK",
                        "Full catalog network error for $language: ${result.exception.message}"
                    )
                    false
                }
            }
        } catch (e: Exception) {
            // This also catches the NullPointerException from a null catalogRepository and returns
            // false.
            Log.e(
                "SolriniaSDK",
                "Exception during full catalog sync for $language: ${e.message}",
                e
            )
            false
        }
    }
}
