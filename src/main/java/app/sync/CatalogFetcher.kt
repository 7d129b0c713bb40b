/*
 * Fetches the full catalog for one language as a conditional request and maps the HTTP outcome
 * onto the BaseRecord result types. The caller's etag wins, else the stored etag for the key is
 * sent. The key is always removed from repository.inFlight when the call ends, whatever the
 * outcome, so the next call for that key starts a new request.
 */
package app.sync

import android.util.Log
import app.data.BaseRecord
import app.data.ErrorResult
import app.data.NetworkErrorResult
import app.data.NotModifiedResult
import app.data.SuccessResult
import kotlinx.coroutines.CancellationException

class CatalogFetcher(
    private val etag: String?,
    private val repository: CatalogRepository,
    private val key: String,
    private val language: String
) {
    suspend fun execute(): BaseRecord<Catalog> {
        return try {
            val effectiveEtag = etag ?: repository.etags[key]
            val response = repository.syncApi.fetchCatalog(language, effectiveEtag)
            // A missing or non-numeric Content-Length counts as 0 and passes the check; with no
            // "catalog" limit the maximum is Long.MAX_VALUE, so nothing is rejected.
            val contentLength = response.headers()["Content-Length"]?.toLongOrNull() ?: 0L
            val maxSize = repository.sizeLimits["catalog"] ?: Long.MAX_VALUE

            if (contentLength > maxSize) {
                Log.e("SolriniaSDK", "Catalog response too large: $contentLength bytes (max: $maxSize)")
                return ErrorResult(413, "Response too large")
            }

            when (response.code()) {
                200 -> response.body()?.let { SuccessResult(it, repository.extractEtag(response)) } ?: ErrorResult(200, "Unknown error")
                304 -> NotModifiedResult(repository.extractEtag(response))
                else -> {
                    Log.e("SolriniaSDK", "Full catalog failed with code: ${response.code()}")
                    ErrorResult(response.code(), response.message())
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("SolriniaSDK", "Full catalog network error: ${e.message}")
            NetworkErrorResult(e)
        } finally {
            repository.inFlight.remove(key)
        }
    }
}
