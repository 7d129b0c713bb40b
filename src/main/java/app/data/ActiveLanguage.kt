package app.data

/** A language that is currently active, with its code and display name. */
data class ActiveLanguage(
    val code: String,
    val name: String,
    val nativeName: String?,
    val isRtl: Boolean,
    val isPrimary: Boolean,
    val isActive: Boolean
)
