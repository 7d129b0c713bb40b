/*
 * Tests the local string table and the language preference store under Robolectric, using the
 * context from TestSdk.start(). The first test writes strings for two language codes through the
 * string DAO and through StringProvider.updateDatabaseFromCatalog, then checks which strings
 * remain. The second test reads preference keys before and after they are written.
 */
package com.solrinia.sdk.database

import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import app.TestSdk
import app.prefs.flow.LanguageRepository
import app.sync.Catalog
import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    /**
     * JUnit 4 builds a new instance for each test method, so this runs again before every test.
     */
    private val context = TestSdk.start()

    @Test
    fun catalogReplacesDeltaAddsAndDeleteKeepsOthers() {
        val dao = SolriniaDatabase.getInstance(context).stringDao()
        // Strings for "d2" are written first so the final assertion can show that catalog updates
        // and deleteLanguage for "d1" leave another language alone.
        dao.putStrings("d2", mapOf("a" to "A2"))
        StringProvider.updateDatabaseFromCatalog(Catalog(mapOf("a" to "A", "b" to "B")), "d1")
        // The second catalog has no "a", so "d1" ends with only b and c. The count of 2 and the
        // null for "a" show that a catalog replaces the language's strings rather than merging
        // into them.
        StringProvider.updateDatabaseFromCatalog(Catalog(mapOf("b" to "B1", "c" to "C")), "d1")
        assertNull(dao.getString("d1", "a"))
        assertEquals(2, dao.getStringCountForLanguage("d1"))
        // putStrings merges: c is overwritten with C1, d is added and b is kept, so the count
        // becomes 3.
        dao.putStrings("d1", mapOf("c" to "C1", "d" to "D"))
        assertEquals("C1", dao.getString("d1", "c"))
        assertEquals(3, dao.getStringCountForLanguage("d1"))
        dao.deleteLanguage("d1")
        assertEquals(0, dao.getStringCountForLanguage("d1"))
        assertEquals("A2", dao.getString("d2", "a"))
    }

    @Test
    fun preferencesReadBackOrDefault() = runBlocking {
        val preferences = LanguageRepository.getInstance(context)
        assertNull(preferences.getString(stringPreferencesKey("unset")))
        // Nothing has written this key yet, so the caller's default of 7 comes back.
        assertEquals(7L, preferences.getLong(longPreferencesKey("last_network_fetch_d3"), 7L))
        // The test expects recordFetch("d3") to store a positive value under
        // "last_network_fetch_d3", the key read just above.
        preferences.recordFetch("d3")
        assertTrue(preferences.getLong(longPreferencesKey("last_network_fetch_d3"), 0L) > 0L)
        // The stored value includes literal quote marks, and the assertion checks that they come
        // back unchanged.
        preferences.putValue(LanguageRepository.CATALOG_ETAG_KEY, "\"e1\"")
        assertEquals("\"e1\"", preferences.getString(LanguageRepository.CATALOG_ETAG_KEY))
    }
}
