/*
 * Keeps a TextView in step with a key's string flow from StringProvider. Each empty or
 * "??"-prefixed value is replaced by a network-fallback lookup, or else by the given default.
 * collectLatest restarts the handler for each new value, so a newer emission supersedes an
 * unfinished older one.
 */
package app.view

import android.util.Log
import android.widget.TextView
import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.collectLatest

object LoadFlowCollector {

    suspend fun load(textView: TextView, keyName: String, currentLang: String, defaultText: String) {
        try {
            StringProvider.getFlow(keyName, currentLang)
                .collectLatest { value ->
                    if (value.isNotEmpty() && !value.startsWith("??")) {
                        textView.text = value
                    } else {
                        // Missing or placeholder value: ask again with network fallback
                        val fallback = StringProvider.get(keyName, currentLang, true)
                        textView.text = when {
                            fallback.isNotEmpty() && !fallback.startsWith("??") -> fallback
                            // Example: the flow emits "", the fallback returns "??x" and
                            // defaultText is "Hi", so the view shows "Hi".
                            defaultText.isNotEmpty() -> defaultText
                            else -> value
                        }
                    }
                }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being logged and
            // overwriting the text.
            throw e
        } catch (e: Exception) {
            // Any other exception ends collection; defaultText is then shown even when empty.
            Log.e(
                "SolriniaSDK",
                "Error loading key ${keyName}: ${e.message}",
                e
            )
            textView.text = defaultText
        }
    }
}
