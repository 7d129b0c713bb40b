/*
 * Runs DeltaSyncWorker directly through WorkManager's test builder against TestSdk.server, whose
 * strings the tests change between runs. Each test then checks the worker's Result and the
 * contents of the string table. The three cases cover a full sync followed by a delta sync,
 * counting retries in the "solrinia_prefs" shared preferences, and deleting languages that the
 * server no longer has.
 */
package com.solrinia.sdk.sync

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import app.TestSdk
import app.TestSdk.server
import com.solrinia.sdk.database.SolriniaDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeltaSyncWorkerTest {
    private val context = TestSdk.start()
    private val dao = SolriniaDatabase.getInstance(context).stringDao()

    /**
     * The given pairs become the worker's input data, and doWork is awaited with runBlocking so
     * each call returns its Result synchronously. Calling it with no pairs gives the worker empty
     * input.
     */
    private fun run(vararg input: Pair<String, String>): Result = runBlocking {
        TestListenableWorkerBuilder<DeltaSyncWorker>(context).setInputData(workDataOf(*input)).build().doWork()
    }

    @Test
    fun fullThenDeltaRunsSync() {
        server.put("w1", "app.title", "Old")
        assertEquals(Result.success(), run("languageCode" to "w1", "syncType" to "full"))
        assertEquals("Old", dao.getString("w1", "app.title"))
        server.put("w1", "app.title", "New")
        // This run has no syncType, yet the changed value "New" is expected to reach the database.
        assertEquals(Result.success(), run("languageCode" to "w1"))
        assertEquals("New", dao.getString("w1", "app.title"))
    }

    @Test
    fun failuresRetryThreeTimesThenFail() {
        val preferences = context.getSharedPreferences("solrinia_prefs", Context.MODE_PRIVATE)
        // Input with no languageCode fails at once instead of asking for a retry.
        assertTrue(run() is Result.Failure)
        assertEquals(Result.retry(), run("languageCode" to "w-none"))
        // An unrecognised syncType fails outright. The count read next is 1, which the earlier
        // retry for "w-none" left behind.
        assertTrue(run("languageCode" to "w-none", "syncType" to "other") is Result.Failure)
        assertEquals(1, preferences.getInt("retry_count_w-none", 0))
        // The test expects two more retries for the unreachable language, so that retries happen
        // three times in all.
        assertEquals(Result.retry(), run("languageCode" to "w-none"))
        assertEquals(Result.retry(), run("languageCode" to "w-none"))
        // The fourth failing run for "w-none" returns Failure, and the retry counter key is
        // removed.
        assertTrue(run("languageCode" to "w-none") is Result.Failure)
        assertFalse(preferences.contains("retry_count_w-none"))
    }

    @Test
    fun languagesDroppedOnTheServerAreDeleted() {
        server.put("w2", "app.title", "Title")
        server.put("w3", "app.title", "Titre")
        run("languageCode" to "w2", "syncType" to "full")
        run("languageCode" to "w3", "syncType" to "full")
        // After "w3" is dropped on the server, a sync run for "w2" alone is expected to delete the
        // local "w3" strings while keeping the one string for "w2".
        server.drop("w3")
        assertEquals(Result.success(), run("languageCode" to "w2"))
        assertEquals(0, dao.getStringCountForLanguage("w3"))
        assertEquals(1, dao.getStringCountForLanguage("w2"))
    }
}
