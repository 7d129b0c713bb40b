package com.solrinia.sdk

import app.TestSdk
import app.TestSdk.server
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringProviderTest {
    @Before
    fun setUp() {
        TestSdk.start()
    }

    @Test
    fun firstLookupFetchesTheCatalog() = runBlocking {
        server.put("p1", "app.title", "Title")
        assertEquals("Title", StringProvider.get("app.title", "p1", true))
        assertEquals("??app.none", StringProvider.get("app.none", "p1", true))
    }

    @Test
    fun secondLookup() = runBlocking {
        server.put("p2", "app.title", "Title2")
        assertEquals("Title2", StringProvider.get("app.title", "p2", true))
    }
}
