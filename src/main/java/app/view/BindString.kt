/*
 * Chooses where to run the string load for a plain TextView. With a lifecycle owner on the view
 * tree it uses a lifecycle-bound coroutine, otherwise a MainScope coroutine.
 */
package app.view

import android.widget.TextView
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Shows the key's string in the view: kept up to date under the view's lifecycle owner, or loaded
 * once without one. A null language means the device locale.
 */
fun bindString(view: TextView, key: String, language: String?, defaultText: String) {
    val lang = language ?: StringProvider.deviceLocale()
    // Null when no owner is set on the view or its ancestors, e.g. a view not yet attached.
    val lifecycleOwner = ViewTreeLifecycleOwner.get(view)
    if (lifecycleOwner != null) {
        lifecycleOwner.lifecycleScope.launch { LoadFlowCollector.load(view, key, lang, defaultText) }
    } else {
        MainScope().launch { LoadTextCoroutine.load(view, key, lang, defaultText) }
    }
}
