package app.sync

/** A string changed on the server, with its key and new value. */
data class Product(
    val key: String,
    val value: String
)
