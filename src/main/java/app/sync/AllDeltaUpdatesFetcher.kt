/*
 * Collects every product changed since a given time by walking the paged delta feed until no
 * cursor comes back. Each page goes through DeltaRequestDeduper on the IO dispatcher, which runs
 * DeltaFetcher, so identical concurrent page requests share one network call. Pages are appended
 * in the order received. The first error of either kind ends the walk and is returned in place of
 * any products already gathered.
 */
package app.sync

import android.util.Log
import app.data.BaseRecord
import app.data.ErrorResult
import app.data.NetworkErrorResult
import app.data.NotModifiedResult
import app.data.SuccessResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AllDeltaUpdatesFetcher(
    private val repository: CatalogRepository,
    private val language: String,
    private val sinceMillis: Long,
    private val limit: Int?
) {
    suspend fun execute(): BaseRecord<List<Product>> {
        try {
            val allProducts = mutableListOf<Product>()
            var cursor: String? = null
            var hasMore = true

            while (hasMore) {
                val result = withContext(Dispatchers.IO) {
                    // The etag argument is null, so the fetcher falls back to the repository's
                    // stored etag for each page key.
                    DeltaRequestDeduper(
                        sinceMillis, language, cursor, repository, null, limit
                    ).execute()
                }

                when (result) {
                    is SuccessResult -> {
                        result.data.apply {
                            allProducts.addAll(products)
                            cursor = nextCursor
                            hasMore = nextCursor != null
                        }
                    }
                    is NotModifiedResult -> {
                        // A 304 ends paging but keeps earlier pages, so a 304 on the very first
                        // request yields a successful empty list.
                        hasMore = false
                    }
                    is ErrorResult -> {
                        Log.e("SolriniaSDK", "Error fetching delta updates: ${result.message}")
                        return ErrorResult(result.code, result.message)
                    }
                    is NetworkErrorResult -> {
                        Log.e("SolriniaSDK", "Network error fetching delta updates: ${result.exception.message}")
                        return NetworkErrorResult(result.exception)
                    }
                }
            }

            return SuccessResult(allProducts, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("SolriniaSDK", "Error in getAllDeltaUpdates: ${e.message}")
            return NetworkErrorResult(e)
        }
    }
}
