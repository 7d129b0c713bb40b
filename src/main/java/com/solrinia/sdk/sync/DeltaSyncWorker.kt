/*
 * Runs a WorkManager job that syncs translated strings for the one language named in its input
 * data. doWork initializes the SDK, deletes locally stored languages the server no longer lists as
 * active, then runs either a delta sync from the last recorded network fetch time or a full
 * catalog sync. Both sync helpers report failure by throwing, so those failures reach the single
 * catch in doWork. That catch keeps a per-language attempt counter in SharedPreferences and asks
 * WorkManager to retry until the limit is reached.
 */
package com.solrinia.sdk.sync

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import androidx.datastore.preferences.core.longPreferencesKey
import app.catalog.SdkInitializer
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.database.StringDao
import com.solrinia.sdk.database.SolriniaDatabase
import app.prefs.flow.LanguageRepository

/**
 * Background worker that synchronizes string translations for a language
 * and retries failed syncs a limited number of times.
 */
class DeltaSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    
    private val stringDao: StringDao = SolriniaDatabase.getInstance(context).stringDao()
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "solrinia_prefs", Context.MODE_PRIVATE
    )
    private val languageRepository = LanguageRepository.getInstance(context)
    
    companion object {
        var instanceCount = 0
    }
    
    override suspend fun doWork(): Result {
        val languageCode = inputData.getString("languageCode")
        // A missing syncType means "delta"; any value other than "delta" or "full" returns failure
        // at once, without touching the retry counter.
        val syncType = inputData.getString("syncType") ?: "delta"
        
        if (languageCode == null) {
            Log.e("SolriniaSDK", "DeltaSyncWorker: languageCode is required")
            return Result.failure(workDataOf("error" to "Missing languageCode"))
        }
        
        return try {
            SdkInitializer.initialize(applicationContext)
            // Pruning runs before every sync, and its own errors are only logged, so they never
            // fail or retry the job.
            checkDeletedLanguages()
            
            when (syncType) {
                "delta" -> deltaSync(languageCode)
                "full" -> fullSync(languageCode)
                else -> {
                    Log.e("SolriniaSDK", "Unknown sync type: $syncType")
                    Result.failure(workDataOf("error" to "Unknown sync type: $syncType"))
                }
            }
        } catch (e: Exception) {
            Log.e("SolriniaSDK", "DeltaSyncWorker failed: ${e.message}", e)
            Log.e("SolriniaSDK", "Sync failed for $languageCode: ${e.message}", e)
            // Handle retry logic and return appropriate result
            val currentRetryCount = preferences.getInt("retry_count_$languageCode", 0)
            preferences.edit().putInt("retry_count_$languageCode", currentRetryCount + 1).apply()
            if (currentRetryCount < 3) {
                Result.retry()
            } else {
                Log.e("SolriniaSDK", "Max retry attempts exceeded for $languageCode")
                preferences.edit().remove("retry_count_$languageCode").apply()
                Result.failure(workDataOf("error" to e.message, "retryCount" to currentRetryCount))
            }
        }
    }
    
    private suspend fun checkDeletedLanguages() {
        try {
            // Every stored language that the server no longer lists as active is deleted
            val active = StringProvider.catalogRepository!!.syncApi.fetchLanguages().body()!!
                .filter { it.isActive }.map { it.code }
            // An empty active list deletes every stored language. A null response body or a null
            // catalogRepository throws and is caught below.
            stringDao.getLanguages().filter { it !in active }.forEach { language ->
                stringDao.deleteLanguage(language)
                StringProvider.clearLanguageCache(language)
            }
        } catch (e: Exception) {
            Log.e("SolriniaSDK", "Error checking for deleted languages: ${e.message}", e)
            // Errors here don't fail the sync
        }
    }
    
    private suspend fun deltaSync(languageCode: String): Result {
        // Since is 0L when no fetch time has been stored for this language.
        val since = languageRepository.getLong(longPreferencesKey("last_network_fetch_$languageCode"), 0L)
        if (!StringProvider.performDeltaSync(languageCode, since)) {
            // Throwing instead of returning failure sends the outcome through the retry counting
            // in doWork.
            throw IllegalStateException("Delta sync failed for $languageCode")
        }
        return Result.success()
    }
    
    private suspend fun fullSync(languageCode: String): Result {
        if (!StringProvider.performFullCatalogSync(languageCode)) {
            throw IllegalStateException("Full sync failed for $languageCode")
        }
        return Result.success()
    }
}
