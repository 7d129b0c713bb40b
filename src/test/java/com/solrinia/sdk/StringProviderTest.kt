/*
 * Tests StringProvider end to end on the shared SDK and test server. It covers catalog fetching
 * and 304 handling, the meta-then-delta refresh path and its flow updates, fallbacks when the
 * server fails, and the cache's counters and eviction. Each test uses its own language codes, p1
 * to p4.
 */
package com.solrinia.sdk

import app.TestSdk
import app.TestSdk.server
import app.catalog.SmartCache
import app.catalog.SmartCacheStats
import app.sync.CatalogRepository
import app.sync.DeltaPage
import app.sync.MetaFile
import app.sync.SyncApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class StringProviderTest {
    private val context = TestSdk.start()
    /**
     * The process-wide database, so writes here are seen by StringProvider.
     */
    private val dao = StringProvider.database!!.stringDao()

    @Test
    fun lookupFetchesTheCatalogOnceAndThenIsNotModified() = runBlocking {
        server.put("p1", "app.title", "Title")
        // The store lacks the key, so networkFallback triggers a refresh, which the first time is
        // a full sync.
        assertEquals("Title", StringProvider.get("app.title", "p1", true))
        // Without network fallback, a miss gives "??" plus the key.
        assertEquals("??app.none", StringProvider.get("app.none", "p1", false))
        // the stored ETag gets a 304, which leaves the store as it is
        dao.putStrings("p1", mapOf("app.title" to "Local"))
        assertTrue(StringProvider.performFullCatalogSync("p1"))
        assertEquals("Local", dao.getString("p1", "app.title"))
    }

    @Test
    fun refreshTakesTheMetaPathAndTheFlowEmitsTheChange() = runBlocking {
        server.put("p2", "app.title", "Old")
        assertTrue(StringProvider.refresh("p2"))
        val values = Collections.synchronizedList(mutableListOf<String>())
        // Runs on IO so collection proceeds beside this thread; toList never completes, hence the
        // cancel.
        val job = launch(Dispatchers.IO) { StringProvider.getFlow("app.title", "p2").toList(values) }
        withTimeout(10_000) {
            // The first value arrives on subscription, before the change.
            while (values.isEmpty()) delay(10)
            server.put("p2", "app.title", "New")
            val requests = server.requests.get()
            assertTrue(StringProvider.refresh("p2"))
            // The meta ETag changed, so refresh asks for the meta file and one delta page.
            assertEquals("meta and one delta page", 2, server.requests.get() - requests)
            while (values.size < 2) delay(10)
        }
        job.cancel()
        assertEquals(listOf("Old", "New"), values)
    }

    @Test
    fun refreshFallsBackToFullSyncOnServerErrorAndFailsWithoutNetwork() = runBlocking {
        val repository = StringProvider.catalogRepository!!
        server.put("p3", "app.title", "Old")
        assertTrue(StringProvider.refresh("p3"))
        server.put("p3", "app.title", "New")
        dao.putStrings("p3", mapOf("local.only" to "x"))
        try {
            // Delegation keeps every real call except fetchMeta, which returns 500.
            StringProvider.catalogRepository = CatalogRepository(object : SyncApi by repository.syncApi {
                override suspend fun fetchMeta(language: String, etag: String?) =
                    Response.error<MetaFile>(500, "".toResponseBody())
            })
            // A failed meta check falls back to a full sync, which still succeeds.
            assertTrue(StringProvider.refresh("p3"))
            assertNull("a full sync replaces the language", dao.getString("p3", "local.only"))
            StringProvider.catalogRepository = TestSdk.repositoryAt(TestSdk.nowhere)
            assertFalse(StringProvider.refresh("p3"))
            // The store already has "New", so no refresh is tried even though the server is
            // unreachable.
            assertEquals("New", StringProvider.get("app.title", "p3", true))
            // a failed delta leaves the meta ETag as it was, so the next refresh fetches it again
            server.put("p3", "app.title", "Newer")
            StringProvider.catalogRepository = CatalogRepository(object : SyncApi by repository.syncApi {
                override suspend fun fetchDelta(language: String, sinceIso: String, cursor: String?, limit: Int?, etag: String?) =
                    Response.error<DeltaPage>(500, "".toResponseBody())
            })
            // The delta fails, so refresh reports false.
            assertFalse(StringProvider.refresh("p3"))
            StringProvider.catalogRepository = repository
            // The meta ETag was kept, so this refresh sees the change again and applies the delta.
            assertTrue(StringProvider.refresh("p3"))
            assertEquals("Newer", StringProvider.get("app.title", "p3", true))
        } finally {
            // StringProvider is shared by all tests, so the real repository is always put back.
            StringProvider.catalogRepository = repository
        }
    }

    @Test
    fun cacheCountsAndKeepsTheMostUsed() = runBlocking {
        dao.putStrings("p4", mapOf("app.title" to "Title"))
        // The first lookup misses the cache, reads the store and caches the value.
        StringProvider.get("app.title", "p4", false)
        val before = StringProvider.getCacheStats()
        StringProvider.get("app.title", "p4", false)
        val after = StringProvider.getCacheStats()
        assertEquals(before.hitCount + 1, after.hitCount)
        assertEquals(1, after.languageDistribution["p4"])

        val cache = SmartCache(2)
        cache.put("a", "A", "en")
        cache.put("b", "B", "en")
        cache.get("a", "en")
        cache.get("b", "en")
        cache.get("a", "en")
        // The cache is full at two entries, so put evicts one: b, read once, goes and a, read
        // twice, stays.
        cache.put("c", "C", "fr")
        assertNull(cache.get("b", "en"))
        // Three hits, one miss for b and one eviction. a's 2 reads and c's 0 average 1.0, and en,
        // the last lookup's language, is current.
        assertEquals(SmartCacheStats(2, 2, 3, 1, 1, mapOf("en" to 1, "fr" to 1), 1.0, "en"), cache.stats())
    }
}
