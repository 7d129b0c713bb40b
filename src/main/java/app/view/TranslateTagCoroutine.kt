package app.view

import com.solrinia.sdk.StringProvider

object TranslateTagCoroutine {

    suspend fun translate(txt: StringTextView, keyName: String, currentLang: String, value: String) {
        // An empty value never triggers the retry; only a "??"-prefixed one does, and only with
        // networkFallback set.
        txt.text = when {
            value.isNotEmpty() && !value.startsWith("??") -> value

            // placeholder value: retry with network fallback
            txt.networkFallback && value.startsWith("??") -> {
                val fallback = StringProvider.get(keyName, currentLang, true)
                when {
                    fallback.isNotEmpty() && !fallback.startsWith("??") -> fallback
                    txt.defaultText.isNotEmpty() -> txt.defaultText
                    else -> value
                }
            }

            // no network fallback
            txt.defaultText.isNotEmpty() -> txt.defaultText
            else -> value
        }
    }
}
