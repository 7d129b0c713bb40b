/*
 * Fetches one page of the delta feed for a language, start time and cursor, and turns the response
 * into a BaseRecord. DeltaRequestDeduper creates it and stores the running call in
 * repository.inFlight under key. The finally block removes that entry once the call ends, so only
 * requests still running are shared.
 */
package app.sync

import android.util.Log
import app.data.BaseRecord
import app.data.ErrorResult
import app.data.NetworkErrorResult
import app.data.NotModifiedResult
import app.data.SuccessResult
import kotlinx.coroutines.CancellationException

class DeltaFetcher(
    private val etag: String?,
    private val repository: CatalogRepository,
    private val key: String,
    private val language: String,
    private val sinceIso: String,
    private val cursor: String?,
    private val limit: Int?
) {
    suspend fun execute(): BaseRecord<DeltaPage> {
        return try {
            val effectiveEtag = etag ?: repository.etags[key]
            val response = repository.syncApi.fetchDelta(language, sinceIso, cursor, limit, effectiveEtag)
            val contentLength = response.headers()["Content-Length"]?.toLongOrNull() ?: 0L
            // Pages are capped by the "updates" size limit; a missing Content-Length counts as 0,
            // so such responses are never rejected here.
            val maxSize = repository.sizeLimits["updates"] ?: Long.MAX_VALUE
            if (contentLength > maxSize) {
                Log.e("SolriniaSDK", "Delta response too large: $contentLength bytes (max: $maxSize)")
                return ErrorResult(413, "Response too large")
            }
            when (response.code()) {
                200 -> {
                    val body = response.body()
                    if (body != null) {
                        // The page carries no etag on success; only the 304 branch returns one.
                        SuccessResult(body, null)
                    } else {
                        Log.e("SolriniaSDK", "Delta response body is null")
                        ErrorResult(200, "Empty response body")
                    }
                }
                304 -> {
                    NotModifiedResult(repository.extractEtag(response))
                }
                else -> {
                    Log.e("SolriniaSDK", "Delta updates failed with code: ${response.code()}")
                    ErrorResult(response.code(), response.message())
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stays cancelled instead of being reported
            // as a network error.
            throw e
        } catch (e: Exception) {
            Log.e("SolriniaSDK", "Delta updates network error: ${e.message}")
            NetworkErrorResult(e)
        } finally {
            repository.inFlight.remove(key)
        }
    }
}
