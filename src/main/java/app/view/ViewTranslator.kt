package app.view

import android.view.View
import android.view.ViewGroup

/**
 * Handles re-translating strings shown in a view tree.
 */
object ViewTranslator {

    /** Recursively refresh all [StringTextView] instances in a [View] tree. */
    fun refreshTree(root: View) {
        // Views that are neither StringTextView nor ViewGroup are ignored; a StringTextView's
        // children are never visited.
        when (root) {
            is StringTextView -> {
                // A null tag becomes an empty key, taking the reactive branch.
                val key = root.tag?.toString().orEmpty()
                if (key.isNotEmpty()) bindString(root, key, null, root.text.toString())
                else {
                    root.showLoading = false
                    root.loadReactive()
                }
            }
            is ViewGroup -> {
                for (i in 0 until root.childCount) {
                    refreshTree(root.getChildAt(i))
                }
            }
        }
    }
}
