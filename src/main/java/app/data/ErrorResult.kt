/*
 * A BaseRecord<Nothing> variant holding an integer code, message and optional details.
 */
package app.data

data class ErrorResult(
    val code: Int,
    val message: String,
    val details: String? = null
) : BaseRecord<Nothing>()
