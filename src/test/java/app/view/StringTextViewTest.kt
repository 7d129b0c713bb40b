/*
 * Drives StringTextView, bindString, ViewTranslator and TranslateTagCoroutine on Robolectric
 * against the test server, waiting on the main looper for asynchronous loads. Every test calls
 * TestSdk.start, so the SDK is set up whichever test runs first.
 */
package app.view

import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import app.TestSdk
import app.TestSdk.server
import app.TestSdk.waitUntil
import com.solrinia.sdk.R
import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StringTextViewTest {
    @Test
    fun layoutShowsTranslatedStrings() {
        val root = LayoutInflater.from(TestSdk.start()).inflate(R.layout.translated, null)
        fun text(id: Int) = root.findViewById<TextView>(id)!!.text.toString()
        // Before any load finishes, the view shows the loading text.
        assertEquals("⏳ Loading...", text(R.id.loading))
        // Waits for the last views to load, including an unknown key falling back to its default
        // text.
        waitUntil { text(R.id.unknown) == "Fallback" && text(R.id.loading) == "Welcome" }
        assertEquals("Welcome", text(R.id.by_key))
        assertEquals("Goodbye", text(R.id.by_sb))
        assertEquals("Welcome", text(R.id.by_string))
    }

    @Test
    fun codeSetsKeyAndLanguage() {
        val context = TestSdk.start()
        val view = StringTextView(context)
        view.setText("app.welcome", "fr", "Default")
        // setText shows the default at once; the translation replaces it later.
        assertEquals("Default", view.text.toString())
        waitUntil { view.text.toString() == "Bienvenue" }
        view.setLanguage("en")
        waitUntil { view.text.toString() == "Welcome" }
        // updateBinding rebinds the same view to another key.
        StringTextView.updateBinding(view, "app.goodbye", "fr", null, null, null, null)
        waitUntil { view.text.toString() == "Au revoir" }
        // Text of the form "@sb/" plus a key is taken as a key to look up.
        val reference = StringTextView(context).apply { text = "@sb/app.goodbye" }
        waitUntil { reference.text.toString() == "Goodbye" }
    }

    @Test
    fun reactiveViewFollowsSyncs() {
        TestSdk.start()
        server.put("v3", "app.title", "Old")
        // Syncs before any view exists, so the first loads find "Old" in the store.
        runBlocking { StringProvider.performFullCatalogSync("v3") }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val live = StringTextView(activity)
        val still = StringTextView(activity)
        val bound = TextView(activity)
        // Attaching the views to a started activity gives them a lifecycle owner, so bindString
        // takes its lifecycle path.
        activity.setContentView(LinearLayout(activity).apply { addView(live); addView(still); addView(bound) })
        bindString(bound, "app.title", "v3", "")
        live.setText("app.title", "v3")
        still.setReactiveUpdates(false)
        still.setText("app.title", "v3")
        waitUntil { live.text.toString() == "Old" && still.text.toString() == "Old" }
        server.put("v3", "app.title", "New")
        // The delta sync notifies the language's subscribers, so reactive views reload.
        runBlocking { StringProvider.performDeltaSync("v3", 0L) }
        waitUntil { live.text.toString() == "New" && bound.text.toString() == "New" }
        assertEquals("Old", still.text.toString())
        // a new load replaces a running one, whose end then changes nothing
        val shown = mutableListOf<String>()
        live.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { shown += s.toString() }
            override fun afterTextChanged(s: Editable?) {}
        })
        live.setText("app.missing", "v3")
        waitUntil { live.text.toString() == "??app.missing" }
        // Exactly one text change is expected: the missing key's "??" text, with nothing from the
        // earlier binding.
        assertEquals(listOf("??app.missing"), shown)
        (still.parent as ViewGroup).apply { removeView(still); addView(still) }
        still.setText("app.missing", "v3")
        // Set right after, so the first load is replaced while still running.
        still.setText("app.title", "v3")
        waitUntil { still.text.toString() == "New" }
        // Gives the replaced load time to finish; the text must still be "New" afterwards.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("New", still.text.toString())
    }

    @Test
    fun refreshTreeRetranslatesNestedViews() {
        val context = TestSdk.start()
        val outer = StringTextView(context).apply { text = "@sb/app.goodbye" }
        val inner = StringTextView(context).apply { text = "@sb/app.welcome" }
        val root = LinearLayout(context).apply { addView(outer); addView(FrameLayout(context).apply { addView(inner) }) }
        waitUntil { outer.text.toString() == "Goodbye" && inner.text.toString() == "Welcome" }
        val locale = Locale.getDefault()
        // With the default locale set to French, the refreshed views are expected in French at
        // both nesting levels.
        Locale.setDefault(Locale.FRENCH)
        try {
            ViewTranslator.refreshTree(root)
            waitUntil { outer.text.toString() == "Au revoir" && inner.text.toString() == "Bienvenue" }
        } finally {
            // Restored so later tests in the same JVM see the original locale.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun translateRetriesPlaceholdersThenDefaultText() = runBlocking {
        val view = StringTextView(TestSdk.start()).apply { defaultText = "Default" }
        // Text that is not a "??" placeholder is expected to stay as given.
        TranslateTagCoroutine.translate(view, "app.welcome", "en", "Hi")
        assertEquals("Hi", view.text.toString())
        // A "??" placeholder for a known key is retried and resolved.
        TranslateTagCoroutine.translate(view, "app.welcome", "en", "??app.welcome")
        assertEquals("Welcome", view.text.toString())
        // A key missing everywhere ends on the view's default text.
        TranslateTagCoroutine.translate(view, "app.none", "en", "??app.none")
        assertEquals("Default", view.text.toString())
    }
}
