/*
 * Sets a TextView once from a single network-fallback StringProvider lookup. It uses the default
 * only when the value is empty or "??"-prefixed and a default exists.
 */
package app.view

import android.util.Log
import android.widget.TextView
import com.solrinia.sdk.StringProvider

object LoadTextCoroutine {

    suspend fun load(textView: TextView, keyName: String, currentLang: String, defaultText: String) {
        try {
            val value = StringProvider.get(keyName, currentLang,  true)
            // Because && binds tighter than ||, an empty defaultText always keeps value, even when
            // it is "" or "??"-prefixed.
            textView.text = if (value.isNotEmpty() && !value.startsWith("??") || defaultText.isEmpty()) {
                value
            } else {
                defaultText
            }
        } catch (e: Exception) {
            Log.e(
                "SolriniaSDK",
                "Error loading key ${keyName}: ${e.message}",
                e
            )
            textView.text = defaultText
        }
    }
}
