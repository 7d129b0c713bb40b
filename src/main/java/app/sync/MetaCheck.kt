/*
 * Asks the server whether the metadata file for a language has changed since the given etag and
 * maps the response onto BaseRecord results. A 200 with a body returns the new MetaFile, and a 304
 * returns the ETag header as sent back. Any other code, or an exception, becomes an error result.
 */
package app.sync

import android.util.Log
import app.data.BaseRecord
import app.data.ErrorResult
import app.data.NetworkErrorResult
import app.data.NotModifiedResult
import app.data.SuccessResult
import kotlinx.coroutines.CancellationException

class MetaCheck(
    private val repository: CatalogRepository,
    private val language: String,
    private val etag: String
) {
    suspend fun execute(): BaseRecord<MetaFile> {
        return try {
            val response = repository.syncApi.fetchMeta(language, etag)
            val code = response.code()
            when (code) {
                200 -> {
                    val body = response.body()
                    if (body != null) {
                        SuccessResult(body, null)
                    } else {
                        ErrorResult(200, "Unknown error")
                    }
                }
                304 -> {
                    // The header is read directly, so a 304 without an ETag header gives a
                    // NotModifiedResult holding null.
                    val newEtag = response.headers()["ETag"]
                    NotModifiedResult(newEtag)
                }
                else -> {
                    Log.e("SolriniaSDK", "Meta check failed with code: $code")
                    ErrorResult(code, response.message())
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("SolriniaSDK", "Meta check network error: ${e.message}")
            NetworkErrorResult(e)
        }
    }
}
