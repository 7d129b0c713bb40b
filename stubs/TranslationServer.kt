// Stand-in for the translation server, which cannot be had here: serves the SDK's SyncApi from its
// own strings, on 127.0.0.1 only. Run alone: TranslationServerKt PORT DATA_FILE (see README).
package stubs

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class TranslationServer(strings: Map<String, Map<String, String>>, port: Int = 0) {
    private class Entry(val value: String, val changed: Long)

    private val languages = ConcurrentHashMap<String, MutableMap<String, Entry>>()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Requests answered so far */
    val requests = AtomicInteger()
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        strings.forEach { (language, values) -> values.forEach { (key, value) -> put(language, key, value) } }
        server.createContext("/v2/") { exchange ->
            requests.incrementAndGet()
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    /** Adds or changes a string; its change time becomes now */
    fun put(language: String, key: String, value: String) {
        languages.getOrPut(language) { ConcurrentHashMap() }[key] = Entry(value, System.currentTimeMillis())
    }

    fun drop(language: String) {
        languages.remove(language)
    }

    fun stop() = server.stop(0)

    private fun etag(strings: Map<String, Entry>): String {
        val text = strings.toSortedMap().entries.joinToString("\n") { "${it.key}=${it.value.value}" }
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        return "\"" + digest.take(12).joinToString("") { "%02x".format(it) } + "\""
    }

    private fun answer(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.removePrefix("/v2/").split("/")
        val query = exchange.requestURI.query.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        if (parts == listOf("languages")) {
            return send(exchange, 200, languages.keys.sorted().map { mapOf("code" to it, "name" to it, "isActive" to true) })
        }
        val strings = languages[parts.getOrNull(1)] ?: return send(exchange, 404, null)
        val etag = etag(strings)
        when (parts[0]) {
            "catalog", "meta" -> {
                exchange.responseHeaders.add("ETag", etag)
                when {
                    exchange.requestHeaders.getFirst("If-None-Match") == etag -> send(exchange, 304, null)
                    parts[0] == "meta" -> send(exchange, 200, mapOf("etag" to etag))
                    else -> send(exchange, 200, mapOf("strings" to strings.mapValues { it.value.value }))
                }
            }
            "updates" -> {
                val since = Instant.parse(query["since"] ?: return send(exchange, 400, null)).toEpochMilli()
                val changed = strings.entries.filter { it.value.changed >= since }
                    .sortedWith(compareBy({ it.value.changed }, { it.key }))
                val from = query["cursor"]?.toInt() ?: 0
                val until = minOf(changed.size, from + (query["limit"]?.toInt() ?: 100))
                send(exchange, 200, mapOf(
                    "products" to changed.subList(from, until).map { mapOf("key" to it.key, "value" to it.value.value) },
                    "nextCursor" to if (until < changed.size) until.toString() else null
                ))
            }
            else -> send(exchange, 404, null)
        }
    }

    private fun send(exchange: HttpExchange, code: Int, body: Any?) {
        val bytes = body?.let { gson.toJson(it).toByteArray() }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }
}

fun main(args: Array<String>) {
    val type = object : TypeToken<Map<String, Map<String, String>>>() {}.type
    val strings: Map<String, Map<String, String>> = Gson().fromJson(File(args[1]).readText(), type)
    println("Translation server stand-in on " + TranslationServer(strings, args[0].toInt()).url)
}
