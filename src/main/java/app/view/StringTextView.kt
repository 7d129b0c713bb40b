package app.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.catalog.SdkInitializer
import com.solrinia.sdk.R
import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/**
 * Custom TextView that automatically updates translations
 * 
 * Supports two syntaxes:
 * 1. Traditional: app:stringKey="app.welcome"
 * 2. Android native: android:text="@sb/app.welcome" or android:text="@string/app_welcome"
 * 
 * Example:
 * ```xml
 * <app.view.StringTextView
 *     android:layout_width="wrap_content"
 *     android:layout_height="wrap_content"
 *     android:text="@sb/app.welcome"
 *     android:textSize="18sp" />
 * ```
 */
class StringTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    
    /** String key to load (e.g., "app.welcome") */
    var key: String? = null
    
    /** Override language (null = use device locale) */
    private var language: String? = null
    
    /** Default text to show while loading */
    var defaultText: String = ""
    
    /** Show loading state ("⏳ Loading...") */
    var showLoading: Boolean = false
    
    /** Auto-initialize SDK if not already initialized */
    var autoInitialize: Boolean = true
    
    /** Enable reactive updates */
    private var reactiveUpdates: Boolean = true
    
    /** Enable network fallback (download missing translations) */
    var networkFallback: Boolean = true
    
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private var job: Job? = null
    
    // Regex patterns for parsing @string/xxx and @sb/xxx references
    private val stringRefPattern = Regex("@string/([a-zA-Z0-9_]+)")
    private val sbRefPattern = Regex("@sb/([a-zA-Z0-9_.:]+)")

    // TextView's constructor calls setText before the fields above are set: false until then, so
    // that android:text is taken as it is and the init block parses it.
    private val constructed = true
    
    init {
        // Auto-initialize SDK if needed; app:autoInitialize is read here, before the other attributes
        if (attrs != null) context.obtainStyledAttributes(attrs, R.styleable.sbTextView).apply {
            autoInitialize = getBoolean(R.styleable.sbTextView_autoInitialize, true)
            recycle()
        }
        if (autoInitialize && !StringProvider.isInitialized()) {
            SdkInitializer.initialize(context)
        }
        
        // Parse XML attributes
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.sbTextView)
            try {
                // Traditional syntax: app:stringKey="app.welcome"
                key = typedArray.getString(R.styleable.sbTextView_stringKey)
                defaultText = typedArray.getString(R.styleable.sbTextView_defaultText) ?: ""
                autoInitialize = typedArray.getBoolean(R.styleable.sbTextView_autoInitialize, true)
                reactiveUpdates = typedArray.getBoolean(R.styleable.sbTextView_reactiveUpdates, true)
                networkFallback = typedArray.getBoolean(R.styleable.sbTextView_networkFallback, true)
                showLoading = typedArray.getBoolean(R.styleable.sbTextView_showLoading, false)
                
                // Android native syntax: android:text="@sb/xxx" or android:text="@string/xxx"
                if (key.isNullOrEmpty()) {
                    // android:text is not part of sbTextView, so it needs its own TypedArray,
                    // recycled even if reading fails.
                    val textAttrs = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
                    val androidText = try {
                        textAttrs.getString(0)
                    } finally {
                        textAttrs.recycle()
                    }
                    key = parseKeyReference(androidText)
                }
                
                // If key found, load reactive translation
                if (!key.isNullOrEmpty()) {
                    // defaultText = original text if not set
                    if (defaultText.isEmpty() && !text.isNullOrEmpty()) {
                        // The inflated text becomes the fallback when no defaultText attribute was
                        // given.
                        defaultText = text.toString()
                    }
                    // The tag is kept equal to the key here and wherever the key changes.
                    tag = key
                    loadReactive()
                }
            } finally {
                typedArray.recycle()
            }
        } else {
            // Even without XML attributes, check if text contains @sb/ reference
            val currentText = text
            if (!currentText.isNullOrEmpty()) {
                val parsedKey = parseKeyReference(currentText.toString())
                if (parsedKey != null) {
                    key = parsedKey
                    defaultText = currentText.toString()
                    tag = key
                    loadReactive()
                }
            }
        }
    }
    
    /**
     * Parse key reference from XML syntax
     * 
     * Supports:
     * - @sb/com.example.greeting → "com.example.greeting"
     * - @sb/app.welcome → "app.welcome"
     * - @string/app_welcome → "app.welcome" (converts underscores to dots)
     */
    private fun parseKeyReference(text: String?): String? {
        if (text.isNullOrEmpty()) return null
        
        // Try @sb/xxx pattern first (priority)
        val sbMatch = sbRefPattern.find(text)
        if (sbMatch != null) {
            // @sb/ wins when both references appear, and its key is returned unchanged.
            return sbMatch.groupValues[1]
        }
        
        // Try @string/xxx pattern (fallback)
        val stringMatch = stringRefPattern.find(text)
        if (stringMatch != null) {
            // "@string/app_welcome" becomes "app.welcome". Every underscore turns into a dot, so a
            // key that really contains underscores cannot be reached this way.
            return stringMatch.groupValues[1].replace('_', '.')
        }
        
        return null
    }
    
    /** Override language and reload if it changed */
    fun setLanguage(language: String) {
        // Setting the same language again does nothing.
        if (this.language != language) {
            this.language = language
            if (key != null) {
                loadReactive()
            }
        }
    }
    
    /** Toggle reactive updates and reload if it changed */
    fun setReactiveUpdates(enabled: Boolean) {
        if (reactiveUpdates != enabled) {
            reactiveUpdates = enabled
            if (key != null) {
                loadReactive()
            }
        }
    }
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        job?.cancel()
        // Cancelling the scope's children also stops static loads whose handle was overwritten in
        // job, and leaves the scope usable when the view is attached again.
        scope.coroutineContext[Job]?.cancelChildren()
    }
    
    /**
     * Set text programmatically with key
     * 
     * @param key String key to load
     * @param lang Language code (optional)
     * @param defaultText Default text while loading
     */
    fun setText(key: String, lang: String? = null, defaultText: String = "") {
        this.key = key
        this.language = lang
        this.defaultText = defaultText
        // This clears showLoading so the placeholder is not shown for keys set from code.
        // defaultText appears at once only if it is non-empty.
        showLoading = false
        tag = key
        if (defaultText.isNotEmpty()) {
            super.setText(defaultText)
        }
        if (reactiveUpdates) {
            loadReactive()
        } else {
            loadStatic()
        }
    }
    
    override fun setText(text: CharSequence?, type: BufferType?) {
        // Attempt to parse as key reference if it looks like @sb/ or @string/
        if (constructed && !text.isNullOrEmpty() && key == null) {
            val parsedKey = parseKeyReference(text.toString())
            if (parsedKey != null) {
                key = parsedKey
                defaultText = text.toString()
                tag = key
                loadReactive()
                // The reference string itself is never shown. It is kept as defaultText, which is
                // what an error displays.
                return
            }
        }
        
        // Otherwise treat as normal text
        super.setText(text, type)
    }
    
    /**
     * Load with reactive updates (Flow-based)
     */
    internal fun loadReactive() {
        val strKey = key ?: return
        // A null language resolves to the device locale at each load rather than being stored.
        val lang = language ?: StringProvider.deviceLocale()
        
        // Cancel previous job
        job?.cancel()
        
        // Show loading state
        if (showLoading && (text == null || text.isEmpty())) {
            // The placeholder is used only when nothing is displayed yet, so existing text stays
            // visible during a reload.
            super.setText("⏳ Loading...")
        }
        
        if (reactiveUpdates && StringProvider.isInitialized()) {
            // Reactive: auto-update on changes
            val lifecycleOwner = ViewTreeLifecycleOwner.get(this)
            if (lifecycleOwner != null) {
                job = lifecycleOwner.lifecycleScope.launch {
                    try {
                        // collectLatest drops unfinished work for an older value when a newer
                        // translation arrives. The collection ends when the owner's lifecycle
                        // scope is cancelled or job is cancelled by the next load.
                        StringProvider.getFlow(strKey, lang).collectLatest { translation ->
                            super.setText(translation)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.e("SolriniaSDK", "Error loading reactive string for key $strKey: ${e.message}", e)
                        super.setText(defaultText.ifEmpty { "❌ Error" })
                    }
                }
                // Returning here skips loadStatic(). Without a lifecycle owner, or with reactive
                // updates off or the SDK not initialized, the view falls through to a single
                // static load.
                return
            }
        }
        
        // Static: one-time load (also used when no lifecycle owner is attached)
        loadStatic()
    }
    
    /**
     * Load once (static, no auto-updates)
     */
    private fun loadStatic() {
        val strKey = key ?: return
        val lang = language ?: StringProvider.deviceLocale()
        
        // Cancel previous job
        job?.cancel()
        
        job = scope.launch {
            try {
                var translation = StringProvider.get(strKey, lang, networkFallback)
                
                // If empty or placeholder, use defaultText when one is set
                if ((translation.isEmpty() || translation.startsWith("??")) && defaultText.isNotEmpty()) {
                    translation = defaultText
                }
                
                super.setText(translation)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("SolriniaSDK", "Error loading string for key $strKey: ${e.message}", e)
                super.setText(defaultText.ifEmpty { "❌ Error" })
            }
        }
    }
    
    companion object {
        /**
         * Update several properties at once
         * 
         * Reloads only when the key or language changed.
         */
        @JvmStatic
        fun updateBinding(
            view: StringTextView,
            key: String?,
            language: String?,
            defaultText: String?,
            autoInitialize: Boolean?,
            reactiveUpdates: Boolean?,
            networkFallback: Boolean?
        ) {
            // Update properties
            var shouldReload = false
            
            if (view.key != key) {
                view.key = key
                view.tag = key
                shouldReload = true
            }
            
            // A null language keeps the current override, so it cannot be cleared through this
            // call.
            if (language != null && view.language != language) {
                view.language = language
                shouldReload = true
            }
            
            // This always overwrites the current value, and null becomes "".
            view.defaultText = defaultText ?: ""
            
            autoInitialize?.let { view.autoInitialize = it }
            // Changing reactiveUpdates or networkFallback here never triggers a reload by itself.
            reactiveUpdates?.let { view.reactiveUpdates = it }
            networkFallback?.let { view.networkFallback = it }
            
            // Reload if key or language changed
            if (shouldReload && view.key != null) {
                view.loadReactive()
            }
        }
    }
}
