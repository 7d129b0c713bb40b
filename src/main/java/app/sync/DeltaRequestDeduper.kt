/*
 * Shares one in-flight DeltaFetcher call among callers asking for the same page, keyed by
 * language, formatted start date and cursor, with "initial" standing for a null cursor.
 */
package app.sync

import app.data.BaseRecord
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class DeltaRequestDeduper(
    private val sinceMillis: Long,
    private val language: String,
    private val cursor: String?,
    private val repository: CatalogRepository,
    private val etag: String?,
    private val limit: Int?
) {
    suspend fun execute(): BaseRecord<DeltaPage> {
        return coroutineScope {
            val sinceIso = CatalogRepository.dateFormat.format(sinceMillis)
            // One shared request per language, start date and cursor
            val key = "updates_${language}_${sinceIso}_${cursor ?: "initial"}"

            (repository.inFlight[key] ?: async {
                DeltaFetcher(
                    etag = etag,
                    repository = repository,
                    key = key,
                    language = language,
                    sinceIso = sinceIso,
                    cursor = cursor,
                    limit = limit
                ).execute()
            }.also { repository.inFlight[key] = it }).await()
        }
    }
}
