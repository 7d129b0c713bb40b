/*
 * Wires StringProvider's three dependencies from the application context, reading the server URL
 * from manifest meta-data and building a Retrofit SyncApi over it. The call is synchronized and
 * returns at once when StringProvider already reports itself initialized, so only the first call's
 * meta-data counts.
 */
package app.catalog

import android.content.Context
import android.content.pm.PackageManager
import app.prefs.flow.LanguageRepository
import app.sync.CatalogRepository
import app.sync.SyncApi
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.database.SolriniaDatabase
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Sets the SDK up once per process. The translation server's URL comes from the app's manifest
 * meta-data [SERVER_URL]; without it the SDK works from its local store alone.
 */
object SdkInitializer {
    const val SERVER_URL = "com.solrinia.sdk.SERVER_URL"

    @Synchronized
    fun initialize(context: Context) {
        if (StringProvider.isInitialized()) return
        val app = context.applicationContext
        val serverUrl = app.packageManager
            .getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData?.getString(SERVER_URL)
        StringProvider.languageRepository = LanguageRepository.getInstance(app)
        StringProvider.catalogRepository = serverUrl?.let {
            CatalogRepository(
                Retrofit.Builder().baseUrl(it).addConverterFactory(GsonConverterFactory.create()).build()
                    .create(SyncApi::class.java)
            )
        }
        // The database goes last because isInitialized checks it, so the other two are set before
        // any caller sees true.
        StringProvider.database = SolriniaDatabase.getInstance(app)
    }
}
