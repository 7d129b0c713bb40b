/*
 * Stores a string value for a key and language, with optional access data.
 */
package app.data

data class CacheEntry(
    val key: String,
    val value: String,
    val language: String,
    @JvmField val accessCount: Int?,
    val lastAccess: Long?
)
