/*
 * Exercises CatalogRepository against the test server: ETag round trips, joining of delta pages,
 * sharing of concurrent delta requests and mapping of failures to result kinds.
 */
package app.sync

import app.TestSdk
import app.TestSdk.server
import app.data.ErrorResult
import app.data.NetworkErrorResult
import app.data.NotModifiedResult
import app.data.SuccessResult
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogRepositoryTest {
    /**
     * JUnit makes a new instance per test, so each test gets fresh ETags and size limits.
     */
    private val repository = TestSdk.repositoryAt(server.url)

    @Test
    fun fullCatalogIsNotModifiedForItsEtag() = runBlocking {
        server.put("r1", "app.title", "Title")
        val catalog = repository.fetchFullCatalog("r1", null) as SuccessResult
        assertEquals(mapOf("app.title" to "Title"), catalog.data.strings)
        assertTrue(repository.fetchFullCatalog("r1", catalog.etag) is NotModifiedResult)
    }

    @Test
    fun deltaPagesAreJoinedAndOneRequestIsShared() = runBlocking {
        val since = System.currentTimeMillis()
        listOf("a", "b", "c").forEach { server.put("r2", it, it.uppercase()) }
        // A limit of 2 splits the three changes into pages of 2 and 1, which come back as one
        // list.
        val updates = repository.getAllDeltaUpdates("r2", since, 2) as SuccessResult
        assertEquals(listOf("a", "b", "c"), updates.data.map { it.key })

        val requests = server.requests.get()
        // Two identical first-page requests run together on runBlocking's thread. The test expects
        // one server request between them and a first page holding a and b.
        val pages = List(2) { async { DeltaRequestDeduper(since, "r2", null, repository, null, 2).execute() } }.awaitAll()
        assertEquals(1, server.requests.get() - requests)
        assertEquals(listOf("a", "b"), (pages[1] as SuccessResult).data.products.map { it.key })
    }

    @Test
    fun failuresBecomeErrorResults() = runBlocking {
        server.put("r3", "app.title", "Title")
        // A 10-byte limit makes the catalog too large, which gives 413.
        repository.sizeLimits["catalog"] = 10
        assertEquals(413, (repository.fetchFullCatalog("r3", null) as ErrorResult).code)
        assertEquals(404, (repository.fetchFullCatalog("r-none", null) as ErrorResult).code)
        assertTrue(TestSdk.repositoryAt(TestSdk.nowhere).fetchFullCatalog("r3", null) is NetworkErrorResult)
    }
}
