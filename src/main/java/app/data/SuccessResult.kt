/*
 * Unlike the other variants shown, this one carries typed data plus an optional etag.
 */
package app.data

data class SuccessResult<T>(
    val data: T,
    val etag: String?
) : BaseRecord<T>()
