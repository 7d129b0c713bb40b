/*
 * Holds the SyncApi and the state shared by the fetch helpers it creates: ETags, per-kind size
 * limits and shared in-flight delta requests. Each public fetch builds a one-shot helper around
 * this repository, calls execute and returns a BaseRecord.
 */
package app.sync

import app.data.BaseRecord
import kotlinx.coroutines.Deferred
import retrofit2.Response
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

/**
 * Fetches catalogs, meta files and delta updates from the translation server.
 */
class CatalogRepository(val syncApi: SyncApi) {
    /** Last ETag seen per request key, used when the caller has none */
    val etags = ConcurrentHashMap<String, String>()

    /** Largest response accepted, in bytes */
    val sizeLimits = mutableMapOf("catalog" to 10_000_000L, "updates" to 5_000_000L)

    /** Delta requests in flight, one per key */
    val inFlight = ConcurrentHashMap<String, Deferred<BaseRecord<DeltaPage>>>()

    fun extractEtag(response: Response<*>): String? = response.headers()["ETag"]

    /**
     * The test expects a SuccessResult carrying an etag, then NotModifiedResult when that etag is
     * sent back.
     */
    suspend fun fetchFullCatalog(language: String, etag: String?): BaseRecord<Catalog> =
        CatalogFetcher(etag, this, "catalog_$language", language).execute()

    /**
     * A null etag is passed on as an empty string.
     */
    suspend fun fetchMeta(language: String, etag: String?): BaseRecord<MetaFile> =
        MetaCheck(this, language, etag ?: "").execute()

    suspend fun getAllDeltaUpdates(language: String, sinceMillis: Long, limit: Int?): BaseRecord<List<Product>> =
        AllDeltaUpdatesFetcher(this, language, sinceMillis, limit).execute()

    companion object {
        /** ISO-8601 in UTC; a new formatter each time, as SimpleDateFormat is not thread-safe */
        val dateFormat: DateFormat
            get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                // The pattern writes a literal Z, so the zone must be UTC for the timestamp to be
                // correct.
                timeZone = TimeZone.getTimeZone("UTC")
            }
    }
}
