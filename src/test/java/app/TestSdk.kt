/*
 * Test support shared by every test class. It loads the stub strings into one TranslationServer,
 * points the app's manifest meta-data at it and sets the SDK up. It also builds repositories
 * against any URL and polls the main looper until a condition holds.
 */
package app

import android.app.Application
import android.os.Bundle
import android.os.Looper
import app.catalog.SdkInitializer
import app.sync.CatalogRepository
import app.sync.SyncApi
import app.view.StringTextView
import com.solrinia.sdk.StringProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.TranslationServer
import java.io.File
import java.net.ServerSocket

/**
 * One stand-in server and one SDK set-up for the whole run, as an app has one process. Each test
 * keeps to languages of its own.
 */
object TestSdk {
    val server = TranslationServer(
        Gson().fromJson(File("stubs/strings.json").readText(), object : TypeToken<Map<String, Map<String, String>>>() {}.type)
    )

    /** Points the app's manifest meta-data at the stand-in; a new StringTextView sets the SDK up */
    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        // This must come before the first set-up, as SdkInitializer reads the URL only once per
        // process.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString(SdkInitializer.SERVER_URL, server.url) }
        StringTextView(app)
        check(StringProvider.isInitialized())
        return app
    }

    /** A URL where nothing listens */
    val nowhere get() = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"

    /**
     * A separate repository, so its ETags and in-flight requests are not shared with
     * StringProvider's.
     */
    fun repositoryAt(url: String): CatalogRepository = CatalogRepository(
        Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create()).build()
            .create(SyncApi::class.java)
    )

    /** Runs the main looper until the condition holds */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Runs queued main-thread work, such as coroutines launched on the main dispatcher,
            // then sleeps so background threads can progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
