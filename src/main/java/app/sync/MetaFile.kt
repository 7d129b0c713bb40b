package app.sync

/** A language's meta file; its etag changes whenever the language's strings change. */
data class MetaFile(
    val etag: String
)
