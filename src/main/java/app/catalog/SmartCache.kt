/*
 * Keeps translated strings in one map under a "language:key" key and counts hits, misses and
 * evictions. Every method is synchronized on the instance, so the counters and the map change
 * together. get raises an entry's access count, which eviction in put then weighs.
 */
package app.catalog

import app.data.CacheEntry

/**
 * Bounded in-memory cache of looked-up strings. When full it keeps the most used entries, ordered
 * by [ReverseValueComparator], and evicts the rest.
 */
class SmartCache(private val maxSize: Int = 500) {
    private val entries = HashMap<String, CacheEntry>()
    private var hitCount = 0L
    private var missCount = 0L
    private var evictionCount = 0L
    private var currentLanguage: String? = null

    @Synchronized
    fun get(key: String, language: String): String? {
        currentLanguage = language
        val entry = entries["$language:$key"]
        if (entry == null) {
            missCount++
            return null
        }
        hitCount++
        entries["$language:$key"] = entry.copy(
            accessCount = (entry.accessCount ?: 0) + 1,
            lastAccess = System.currentTimeMillis()
        )
        return entry.value
    }

    @Synchronized
    fun put(key: String, value: String, language: String) {
        if (entries.size >= maxSize && "$language:$key" !in entries) {
            // Keeps the first maxSize - 1 entries so the new one fits: with maxSize 2, a read
            // twice and b read once, the test sees b evicted, one eviction counted, and c added.
            val overflow = entries.values.sortedWith(ReverseValueComparator()).drop(maxSize - 1)
            overflow.forEach { entries.remove("${it.language}:${it.key}") }
            evictionCount += overflow.size
        }
        // Overwriting an existing key also resets its access count to 0.
        entries["$language:$key"] = CacheEntry(key, value, language, 0, System.currentTimeMillis())
    }

    @Synchronized
    fun clearLanguage(language: String) {
        entries.values.removeAll { it.language == language }
    }

    @Synchronized
    fun stats(): SmartCacheStats = SmartCacheStats(
        size = entries.size,
        maxSize = maxSize,
        hitCount = hitCount,
        missCount = missCount,
        evictionCount = evictionCount,
        languageDistribution = entries.values.groupingBy { it.language }.eachCount(),
        averageAccessFrequency = if (entries.isEmpty()) 0.0 else entries.values.map { it.accessCount ?: 0 }.average(),
        currentLanguage = currentLanguage
    )
}
