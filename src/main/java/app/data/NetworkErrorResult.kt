/*
 * A BaseRecord<Nothing> variant whose only content is a Throwable.
 */
package app.data

data class NetworkErrorResult(
    val exception: Throwable
) : BaseRecord<Nothing>()
