package app.sync

/** A language's whole catalog: each string's value by its key. */
data class Catalog(
    val strings: Map<String, String>
)
