/*
 * Picks the text for a StringTextView from an already-fetched value. It does a network-fallback
 * lookup only for "??"-prefixed values when the view allows it, and otherwise falls back to
 * defaultText.
 */
package app.view

import com.solrinia.sdk.StringProvider

object TranslateTagCoroutine {

    suspend fun translate(textView: StringTextView, keyName: String, currentLang: String, value: String) {
        textView.text = when {
            value.isNotEmpty() && !value.startsWith("??") -> value

            // placeholder value: retry with network fallback
            textView.networkFallback && value.startsWith("??") -> {
                val fallback = StringProvider.get(keyName, currentLang, true)
                when {
                    fallback.isNotEmpty() && !fallback.startsWith("??") -> fallback
                    textView.defaultText.isNotEmpty() -> textView.defaultText
                    else -> value
                }
            }

            // no network fallback
            textView.defaultText.isNotEmpty() -> textView.defaultText
            else -> value
        }
    }
}
