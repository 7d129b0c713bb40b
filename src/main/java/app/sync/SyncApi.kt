/*
 * Retrofit interface with one suspend call per endpoint. Each call returns the raw Response, so
 * callers can read status codes and the ETag header. Paths take the language code.
 */
package app.sync

import app.data.ActiveLanguage
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

/** The translation server's HTTP API; a null etag sends no If-None-Match. */
interface SyncApi {
    @GET("v2/catalog/{language}")
    suspend fun fetchCatalog(
        @Path("language") language: String,
        @Header("If-None-Match") etag: String?
    ): Response<Catalog>

    @GET("v2/meta/{language}")
    suspend fun fetchMeta(
        @Path("language") language: String,
        @Header("If-None-Match") etag: String?
    ): Response<MetaFile>

    /**
     * since is an ISO time string; Retrofit leaves out the query parameter when cursor or limit is
     * null.
     */
    @GET("v2/updates/{language}")
    suspend fun fetchDelta(
        @Path("language") language: String,
        @Query("since") sinceIso: String,
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int?,
        @Header("If-None-Match") etag: String?
    ): Response<DeltaPage>

    @GET("v2/languages")
    suspend fun fetchLanguages(): Response<List<ActiveLanguage>>
}
