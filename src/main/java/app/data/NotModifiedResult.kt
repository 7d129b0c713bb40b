/*
 * A BaseRecord<Nothing> variant carrying only an optional etag and no data.
 */
package app.data

data class NotModifiedResult(
    val etag: String?
) : BaseRecord<Nothing>()
