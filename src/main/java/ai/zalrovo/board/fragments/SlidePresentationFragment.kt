/*
 * Shows a list of slide presentations from an activity-scoped SlidePresentationViewModel, one at a
 * time, inside a WebView, with an optional strip of numbered tabs for switching between them.
 * observeViewModel drives the screen: Loading shows the full-screen loader, Success builds the
 * tabs and selects the starting slide, and Error or Empty shows a "No presentations" card.
 * selectTab turns a slide path into an embedded-viewer address, shows the content overlay and
 * loads it. The WebViewClient then reveals the page, retries near-empty pages up to twice, or
 * covers sign-in pages and main-frame errors with a private-file card. Delayed reloads go through
 * mainHandler, which selectTab and onDestroyView clear so a stale reload never reaches a new slide
 * or a destroyed WebView.
 */
package ai.zalrovo.board.fragments

import ai.zalrovo.board.R
import ai.zalrovo.board.models.StaffLessonSlide
import ai.zalrovo.board.viewmodels.SlidePresentationViewModel
import ai.zalrovo.board.viewmodels.UiState
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import kotlin.math.abs

/**
 * All view fields are lateinit and bound in onViewCreated, so every helper below assumes the view
 * exists and must not run before it or after onDestroyView.
 */
class SlidePresentationFragment : Fragment() {

    private lateinit var viewModel : SlidePresentationViewModel
    private lateinit var webView : WebView

    private lateinit var contentFrame       : FrameLayout
    private lateinit var contentLoadingView : LinearLayout
    private lateinit var tvLoadingText      : TextView
    private lateinit var tvLoadingSubText   : TextView
    private lateinit var loadingProgress    : ProgressBar
    private lateinit var btnClose           : TextView
    private lateinit var tabScrollView      : HorizontalScrollView
    private lateinit var tabStrip           : LinearLayout
    private lateinit var tvTitle            : TextView
    private lateinit var tvSlideCount       : TextView
    private lateinit var loadingContainer   : FrameLayout
    private lateinit var mainContent        : LinearLayout

    /**
     * Read from the arguments, then clamped against the loaded list before use, so an out-of-range
     * value cannot crash selection.
     */
    private var initialSlideIndex = 0
    private var singleSlideMode   = false
    /**
     * Number of reloads done for the current slide. onPageFinished raises it to at most 2, and
     * both a successful load and a new selection reset it to 0.
     */
    private var retryCount = 0

    /**
     * One entry per slide, in slide order, so a slide index is also a tab index. Stays empty in
     * single-slide mode because no tabs are built.
     */
    private val tabViews = mutableListOf<LinearLayout>()
    /**
     * Index into viewModel.slides of the slide being shown. The WebView error paths use it to
     * choose which slide's error card to show.
     */
    private var selectedIndex = 0

    private var lastTabClickTime  = 0L   // track last click time
    private var lastTabClickIndex = -1   // track which tab was clicked last
    private val TAB_CLICK_DEBOUNCE_MS = 500L  // ignore clicks within 500ms for same tab

    // Main-thread handler for delayed reloads
    private val mainHandler = Handler(Looper.getMainLooper())

    // Swipe callbacks
    private var onSwipeLeft: (() -> Unit)? = null
    private var onSwipeRight: (() -> Unit)? = null

    companion object {
        private const val ARG_INITIAL_SLIDE_INDEX = "initial_slide_index"
        private const val ARG_SINGLE_SLIDE_MODE   = "single_slide_mode"

        /**
         * Values go into the arguments Bundle rather than fields, so they are still there when the
         * system recreates the fragment and onViewCreated reads them back.
         */
        fun newInstance(initialSlideIndex: Int = 0, singleSlideMode: Boolean = false) =
            SlidePresentationFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_INITIAL_SLIDE_INDEX, initialSlideIndex)
                    putBoolean(ARG_SINGLE_SLIDE_MODE, singleSlideMode)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_slide_presentation, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        webView                = view.findViewById(R.id.webView)
        contentFrame           = view.findViewById(R.id.contentFrame)
        contentLoadingView     = view.findViewById(R.id.contentLoadingView)
        tvLoadingText          = view.findViewById(R.id.tvLoadingText)
        tvLoadingSubText       = view.findViewById(R.id.tvLoadingSubText)
        loadingProgress        = view.findViewById(R.id.loadingProgress)
        btnClose               = view.findViewById(R.id.btnClose)
        tabScrollView          = view.findViewById(R.id.tabScrollView)
        tabStrip               = view.findViewById(R.id.tabStrip)
        tvTitle                = view.findViewById(R.id.tvTitle)
        tvSlideCount           = view.findViewById(R.id.tvSlideCount)
        loadingContainer       = view.findViewById(R.id.loadingContainer)
        mainContent            = view.findViewById(R.id.mainContent)

        // The ?: fallbacks cover a fragment created without newInstance, where arguments is null.
        initialSlideIndex = arguments?.getInt(ARG_INITIAL_SLIDE_INDEX, 0) ?: 0
        singleSlideMode   = arguments?.getBoolean(ARG_SINGLE_SLIDE_MODE, false) ?: false

        // Single slide mode: hide tab strip and slide count immediately
        if (singleSlideMode) {
            tabScrollView.visibility  = View.GONE
            tvSlideCount.visibility   = View.GONE
        }

        // Scoped to the activity, so the same ViewModel instance and slide list are shared with
        // the host activity instead of being reloaded for each fragment view.
        viewModel = ViewModelProvider(requireActivity()).get(SlidePresentationViewModel::class.java)

        setupWebView()
        setupSwipe()
        observeViewModel()

        btnClose.setOnClickListener {
            requireActivity().finish()
        }

        // Called after observeViewModel so the observer is already registered when the first state
        // arrives.
        viewModel.loadSlides()
    }

    /**
     * The order matters. A pending retry posted to mainHandler calls reload on the WebView, so
     * callbacks are removed before destroy, and super runs last.
     */
    override fun onDestroyView() {
        // Cancel all pending callbacks FIRST
        mainHandler.removeCallbacksAndMessages(null)
        // Stop loading and release the WebView
        webView.stopLoading()
        webView.destroy()
        super.onDestroyView()
    }

    // ── ViewModel observer ────────────────────────────────────────────────

    private fun observeViewModel() {
        // Bound to viewLifecycleOwner so updates stop with the view and never touch views released
        // in onDestroyView.
        viewModel.uiState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is UiState.Loading -> {
                    showInitialLoading(true)
                }
                is UiState.Success -> {
                    showInitialLoading(false)
                    if (!singleSlideMode) buildTabs(state.slides)
                    if (state.slides.isNotEmpty()) {
                        // Example: initialSlideIndex 5 with 3 slides gives target 2. force = true
                        // makes the first load happen even when target equals the default
                        // selectedIndex of 0 and the overlay is already hidden.
                        val target = initialSlideIndex.coerceIn(0, state.slides.lastIndex)
                        selectTab(target, state.slides, force = true)
                    }
                }
                is UiState.Error   -> { showInitialLoading(false); showGlobalEmptyState() }
                is UiState.Empty   -> { showInitialLoading(false); showGlobalEmptyState() }
            }
        }
    }

    // ── WebView setup ─────────────────────────────────────────────────────

    private fun setupWebView() {
        // JavaScript must be enabled for the injected page-turn scripts and the body-length check
        // in onPageFinished.
        webView.settings.apply {
            javaScriptEnabled                = true
            domStorageEnabled                = true
            loadWithOverviewMode             = true
            useWideViewPort                  = true
            setSupportZoom(true)
            builtInZoomControls              = true
            displayZoomControls              = false
            // Uses a cached copy when one exists, even a stale one, and goes to the network only
            // otherwise.
            cacheMode                        = WebSettings.LOAD_CACHE_ELSE_NETWORK
            mixedContentMode                 = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            allowFileAccess                  = true
            databaseEnabled                  = true
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs      = false
            // Prioritize rendering
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            blockNetworkImage                = false   // keep false for slide images
            loadsImagesAutomatically         = true
            mediaPlaybackRequiresUserGesture = false   // allow autoplay for embedded content
            // Removing "Mobile" from the default user agent asks servers for their desktop layout
            // of the page.
            userAgentString = userAgentString.replace("Mobile", "")
        }
        // Alpha starts at 0, so nothing shows until fadeInWebView animates it in after a load
        // ends.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.alpha       = 0f
        webView.webViewClient = buildWebViewClient()
    }

    /**
     * Each callback acts on the fragment's webView field and viewModel.slides[selectedIndex], so
     * it always refers to the slide currently selected.
     */
    private fun buildWebViewClient() = object : WebViewClient() {

        // Runs for the first load and again for every retry reload, so the overlay comes back each
        // time.
        override fun onPageStarted(v: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
            super.onPageStarted(v, url, favicon)
            // Keep alpha=0 so the blank initial render is hidden.
            // WebView stays VISIBLE so it is laid out with correct dimensions.
            webView.visibility = View.VISIBLE
            showContentLoading(true, "Opening presentation...")
        }

        // A finished sign-in page is treated as a private file. The early return skips the content
        // check below so no retry is scheduled.
        override fun onPageFinished(v: WebView?, url: String?) {
            super.onPageFinished(v, url)

            // This check matches "/signin" anywhere in the URL. shouldOverrideUrlLoading only
            // matches the longer "google.com/signin" form.
            if (url != null && (
                        url.contains("accounts.google.com") ||
                        url.contains("ServiceLogin")         ||
                        url.contains("/signin")
                        )
            ) {
                showContentLoading(false)
                val slides = viewModel.slides
                if (slides.isNotEmpty()) showErrorCard(slides[selectedIndex])
                return
            }

            // Check if real content loaded — if not, retry up to 2×
            v?.evaluateJavascript("document.body.innerHTML.length") { lengthStr ->
                val length = lengthStr?.replace("\"", "")?.toIntOrNull() ?: 999
                // evaluateJavascript hands back a JSON value, so quotes are stripped before
                // parsing. A null or non-numeric result becomes 999 and counts as loaded. Example:
                // "42" gives 42, which is below 100, so with retryCount 0 it becomes 1 and the
                // overlay reads "Retrying... (1/2)".
                if (length < 100 && retryCount < 2) {
                    retryCount++
                    showContentLoading(true, "Retrying... ($retryCount/2)")
                    // Posted through mainHandler instead of run directly, so selectTab and
                    // onDestroyView can cancel a reload that is still waiting.
                    mainHandler.postDelayed({ v?.reload() }, 800)
                } else {
                    // Reached on real content or after the second retry. Either way the overlay is
                    // hidden and the page is shown as it is.
                    retryCount = 0
                    showContentLoading(false)
                }
            }
        }

        // Returning true stops the WebView from navigating to a sign-in page and shows the error
        // card instead. Returning false lets the WebView load the URL itself, including when the
        // request or its URL is null.
        override fun shouldOverrideUrlLoading(
            v: WebView?, request: android.webkit.WebResourceRequest?
        ): Boolean {
            val url = request?.url?.toString() ?: return false
            if (url.contains("accounts.google.com") ||
                url.contains("ServiceLogin")         ||
                url.contains("google.com/signin")
            ) {
                showContentLoading(false)
                val slides = viewModel.slides
                if (slides.isNotEmpty()) showErrorCard(slides[selectedIndex])
                return true   // block navigation
            }
            return false
        }

        // Subresource failures such as a missing image are ignored. Only a failed main document
        // replaces the page with the error card.
        override fun onReceivedError(
            v: WebView?, request: android.webkit.WebResourceRequest?,
            error: android.webkit.WebResourceError?
        ) {
            super.onReceivedError(v, request, error)
            if (request?.isForMainFrame == true) {
                showContentLoading(false)
                val slides = viewModel.slides
                if (slides.isNotEmpty()) showErrorCard(slides[selectedIndex])
            }
        }
    }

    // ── Conditional swipe ─────────────────────────────────────────────────

    private val JS_NEXT_PAGE = """
        (function() {
            try {
                var btns = document.querySelectorAll(
                    '[aria-label="Next page"], [data-tooltip="Next page"], ' +
                    '.punch-viewer-nav-next, #punch-next-btn, ' +
                    'button[jsname="GHsXRd"], .nav-next, ' +
                    '[id*="next"], [class*="next-page"], [class*="nextPage"]'
                );
                if (btns.length > 0) { btns[0].click(); return 'clicked_next'; }
                document.dispatchEvent(new KeyboardEvent('keydown',
                    {key:'ArrowRight', keyCode:39, bubbles:true}));
                return 'arrow_right_sent';
            } catch(e) { return 'error:'+e; }
        })();
    """.trimIndent()

    /**
     * This script and JS_NEXT_PAGE click the first element that matches their list of selectors
     * for a previous or next control. If nothing matches, they dispatch a synthetic ArrowLeft or
     * ArrowRight keydown on the document. The returned status string is only logged.
     */
    private val JS_PREV_PAGE = """
        (function() {
            try {
                var btns = document.querySelectorAll(
                    '[aria-label="Previous page"], [data-tooltip="Previous page"], ' +
                    '.punch-viewer-nav-prev, #punch-prev-btn, ' +
                    'button[jsname="WXdXne"], .nav-prev, ' +
                    '[id*="prev"], [class*="prev-page"], [class*="prevPage"]'
                );
                if (btns.length > 0) { btns[0].click(); return 'clicked_prev'; }
                document.dispatchEvent(new KeyboardEvent('keydown',
                    {key:'ArrowLeft', keyCode:37, bubbles:true}));
                return 'arrow_left_sent';
            } catch(e) { return 'error:'+e; }
        })();
    """.trimIndent()

    /**
     * The two callbacks are kept in fields and invoked by the touch listener below, so the gesture
     * detection is separate from what a swipe does.
     */
    private fun setupSwipe() {
        onSwipeLeft  = {
            webView.evaluateJavascript(JS_NEXT_PAGE) { log ->
                android.util.Log.d("SlidePresentationFragment", "Swipe next: $log")
            }
        }
        onSwipeRight = {
            webView.evaluateJavascript(JS_PREV_PAGE) { log ->
                android.util.Log.d("SlidePresentationFragment", "Swipe prev: $log")
            }
        }
        // These start coordinates are captured by the listener lambda, so they persist between
        // ACTION_DOWN and ACTION_UP of a gesture.
        var touchStartX = 0f
        var touchStartY = 0f
        webView.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchStartX = event.x; touchStartY = event.y
                }
                MotionEvent.ACTION_UP -> {
                    val deltaX = event.x - touchStartX
                    val deltaY = event.y - touchStartY
                    // A swipe must move more than 100 px horizontally and more horizontally than
                    // vertically. Example: down at (500, 300) and up at (350, 320) gives deltaX
                    // -150 and deltaY 20, so it is a left swipe and the next page is requested.
                    if (abs(deltaX) > 100 && abs(deltaX) > abs(deltaY)) {
                        if (deltaX < 0) onSwipeLeft?.invoke() else onSwipeRight?.invoke()
                        // Consuming the ACTION_UP of a swipe keeps the WebView from also treating
                        // the gesture as a tap.
                        return@setOnTouchListener true
                    }
                }
            }
            // One click per gesture, at its release.
            if (event.action == MotionEvent.ACTION_UP) view.performClick()
            // Returning false passes other touches on to the WebView, so scrolling and pinch zoom
            // keep working.
            false
        }
    }

    // ── Tabs ──────────────────────────────────────────────────────────────

    private fun buildTabs(slides: List<StaffLessonSlide>) {
        // Clears old tabs first, so a repeated Success state rebuilds the strip instead of
        // appending duplicates.
        tabStrip.removeAllViews()
        tabViews.clear()
        tvSlideCount.text = "${slides.size} files"

        // Each click listener captures its own index and the slides list it was built from.
        slides.forEachIndexed { index, _ ->
            val label  = "${index + 1}"
            val icon   = "📊"

            val tab = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                gravity     = Gravity.CENTER
                setPadding(32, 14, 32, 14)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(6, 0, 6, 0) }
                background     = tabBackground(false)
                isFocusable    = true
                isFocusableInTouchMode = true
                // Example: tab 2 clicked at 1000 ms and again at 1300 ms is ignored, because 300
                // is less than 500. A click at 1600 ms passes. The time is only updated on
                // accepted clicks, and a different tab is never debounced.
                setOnClickListener {
                    // Debounce — ignore if same tab clicked within 500ms
                    val now = System.currentTimeMillis()
                    if (index == lastTabClickIndex &&
                        now - lastTabClickTime < TAB_CLICK_DEBOUNCE_MS) {
                        android.util.Log.d(
                            "SlidePresentationFragment",
                            "Tab[$index] debounced (same tab)"
                        )
                        return@setOnClickListener
                    }
                    lastTabClickTime  = now
                    lastTabClickIndex = index
                    selectTab(index, slides, force = false)
                }
            }

            // The child order matters: selectTab recolors getChildAt(0) as the number label and
            // getChildAt(1) as the title.
            tab.addView(TextView(requireContext()).apply {
                text = "$icon $label"; textSize = 12f
                setTextColor(Color.parseColor("#3A5A7A"))
                gravity = Gravity.CENTER
            })
            tab.addView(TextView(requireContext()).apply {
                text = "Presentation $label"; textSize = 13f
                setTextColor(Color.parseColor("#7A9AC0"))
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                gravity  = Gravity.CENTER
                setPadding(0, 4, 0, 0)
            })

            tabViews.add(tab)
            tabStrip.addView(tab)
        }
    }

    /**
     * Select a tab and load its slide.
     * @param force  true = skip the "already active" guard (used for initial auto-select)
     *               false = user click — skip if already selected and its loading overlay is hidden
     */
    private fun selectTab(index: Int, slides: List<StaffLessonSlide>, force: Boolean) {
        // An out-of-range index is ignored rather than thrown, which covers clicks from a tab list
        // built for a different list size.
        if (index < 0 || index >= slides.size) return

        // Re-load an already-selected tab only while its loading overlay is still shown
        val loadingHidden = contentLoadingView.visibility == View.GONE
        if (!force && index == selectedIndex && loadingHidden) {
            android.util.Log.d(
                "SlidePresentationFragment",
                "Tab[$index] already active — skipped"
            )
            return
        }

        // Set before the load starts, so WebView callbacks for the new page refer to this slide.
        selectedIndex = index

        // Update tab visuals
        tabViews.forEachIndexed { tabIndex, tab ->
            val selected = tabIndex == index
            tab.background = tabBackground(selected)
            (tab.getChildAt(0) as? TextView)?.setTextColor(
                Color.parseColor(if (selected) "#4A9EFF" else "#3A5A7A")
            )
            (tab.getChildAt(1) as? TextView)?.setTextColor(
                Color.parseColor(if (selected) "#FFFFFF" else "#7A9AC0")
            )
        }
        // Posted so the scroll runs after layout, when v.left holds the tab's real position. The
        // 32 px offset leaves a small gap before the tab.
        tabStrip.post {
            tabViews.getOrNull(index)?.let { v ->
                tabScrollView.smoothScrollTo(v.left - 32, 0)
            }
        }

        // Removes a card left over from the previous slide or from the empty state, so the new
        // page is not hidden behind it.
        clearErrorCards()

        // Hide WebView while loading — blocks white flash
        webView.alpha = 0f

        // The viewer URL is built from the slide path; see buildViewerUrl.
        val viewerUrl = buildViewerUrl(slides[index].staff_lesson_slide_path)
        android.util.Log.d("SlidePresentationFragment", "Loading[$index]: $viewerUrl")
        showContentLoading(true, "Loading presentation ${index + 1}...")
        // Reset retries for the new slide only; reloads keep counting
        retryCount = 0
        // A retry still pending for the previous slide must not reload this one.
        mainHandler.removeCallbacksAndMessages(null)
        // Stops the previous page, so its late callbacks do not finish over the new load.
        webView.stopLoading()
        webView.loadUrl(viewerUrl)
    }

    // ── Content loading / error cards ────────────────────────────────────

    /** Shared reveal — hide the loading overlay and fade the WebView in. */
    private fun fadeInWebView() {
        // Used by every path that ends loading, including the error paths. There the error card,
        // added later to contentFrame, sits over the revealed WebView.
        contentLoadingView.visibility = View.GONE
        webView.visibility = View.VISIBLE
        ObjectAnimator.ofFloat(webView, "alpha", 0f, 1f).apply {
            duration = 250; start()
        }
    }

    /**
     * Clears first, so repeated errors for one load leave only one card.
     */
    private fun showErrorCard(slide: StaffLessonSlide) {
        clearErrorCards()
        contentFrame.addView(buildErrorCard(slide))
    }

    /**
     * Removes every child tagged "error_card", which covers both the private-file card and the "No
     * presentations" card.
     */
    private fun clearErrorCards() {
        // Goes backwards so removing a child does not shift the indices of children not yet
        // checked.
        for (i in contentFrame.childCount - 1 downTo 0) {
            if (contentFrame.getChildAt(i).tag == "error_card")
                contentFrame.removeViewAt(i)
        }
    }

    /**
     * Forces mainContent visible and hides both loaders and the WebView, so only the tagged empty
     * card shows.
     */
    private fun showGlobalEmptyState() {
        mainContent.visibility     = View.VISIBLE
        loadingContainer.visibility = View.GONE
        contentLoadingView.visibility = View.GONE
        webView.visibility         = View.GONE
        clearErrorCards()
        contentFrame.addView(LinearLayout(requireContext()).apply {
            tag         = "error_card"
            orientation = LinearLayout.VERTICAL
            gravity     = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#050814"))
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(TextView(context).apply {
                text = "No presentations"; textSize = 20f
                setTextColor(Color.parseColor("#8AAAD0")); gravity = Gravity.CENTER
            })
        })
    }

    /**
     * Builds a full-size card tagged "error_card" with an explanation, sharing steps, and a button
     * that opens the slide's raw path outside the app.
     */
    private fun buildErrorCard(slide: StaffLessonSlide): View {

        // An empty strokeHex means no border; strokePx is used only when a colour is given.
        fun mkBg(colorHex: String, radius: Float, strokeHex: String = "", strokePx: Int = 0): GradientDrawable =
            GradientDrawable().apply {
                setColor(Color.parseColor(colorHex)); cornerRadius = radius
                if (strokeHex.isNotEmpty()) setStroke(strokePx, Color.parseColor(strokeHex))
            }

        return LinearLayout(requireContext()).apply {
            tag         = "error_card"
            orientation = LinearLayout.VERTICAL
            gravity     = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#050814"))
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setPadding(120, 0, 120, 0)

            addView(TextView(context).apply {
                text = "🔒"; textSize = 52f; gravity = Gravity.CENTER
            })
            addView(TextView(context).apply {
                text = "Private File"; textSize = 22f
                setTextColor(Color.WHITE); gravity = Gravity.CENTER
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                setPadding(0, 16, 0, 10)
            })
            addView(TextView(context).apply {
                text      = "This presentation is a private Google Drive file.\n" +
                        "The teacher must share it as \"Anyone with the link\"."
                textSize  = 14f; setTextColor(Color.parseColor("#8AAAD0"))
                gravity   = Gravity.CENTER; setPadding(0, 0, 0, 32)
            })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL; setPadding(28, 20, 28, 20)
                background  = mkBg("#0A1525", 12f, "#1A3A5F", 1)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 0, 0, 28) }
                addView(TextView(context).apply {
                    text      = "💡 Fix:\n1. Open Google Drive on your phone\n2. Long press the file → Share\n" +
                            "3. Change to \"Anyone with the link\""
                    textSize  = 13f; setTextColor(Color.parseColor("#7AAAD0"))
                    setLineSpacing(0f, 1.5f)
                })
            })
            addView(TextView(context).apply {
                text     = "  🔗  Open in Browser  "
                textSize = 16f; setTextColor(Color.WHITE)
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                setPadding(56, 20, 56, 20); gravity = Gravity.CENTER
                background = mkBg("#1A3A8A", 14f, "#4A9EFF", 2)
                // Opens the original slide path, not the viewer URL. Any failure to start an
                // activity, such as no app to handle the URI, is shown as a short toast instead of
                // crashing.
                setOnClickListener {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse(slide.staff_lesson_slide_path)))
                    } catch (e: Exception) {
                        Toast.makeText(context, "Cannot open: ${e.message}",
                            Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    // ── Initial loading ───────────────────────────────────────────────────

    private fun showInitialLoading(show: Boolean) {
        // Exactly one of the full-screen loader and the main content is visible at a time.
        loadingContainer.visibility = if (show) View.VISIBLE else View.GONE
        mainContent.visibility      = if (show) View.GONE    else View.VISIBLE
    }

    /**
     * Showing only updates the text and overlay; the WebView alpha is left alone. Hiding goes
     * through fadeInWebView.
     */
    private fun showContentLoading(show: Boolean, message: String = "Loading...") {
        if (show) {
            tvLoadingText.text            = message
            contentLoadingView.visibility = View.VISIBLE
        } else {
            // Hide the loading overlay and fade the WebView in
            fadeInWebView()
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun buildViewerUrl(rawUrl: String): String {
        // Pulls the id from a path segment like "/file/d/ab-12/view", which gives "ab-12". The id
        // builds a Drive direct-download address, which is passed percent-encoded by Uri.encode as
        // the url parameter of the embedded document viewer.
        val fileId = Regex("/file/d/([a-zA-Z0-9_-]+)").find(rawUrl)?.groupValues?.get(1)
        // A path without that segment is loaded unchanged.
        return if (fileId != null) {
            val directDownloadUrl = "https://drive.google.com/uc?export=download&id=$fileId"
            "https://docs.google.com/gview?embedded=true&url=${Uri.encode(directDownloadUrl)}"
        } else rawUrl
    }

    /**
     * Returns a new drawable on each call, so tabs never share one background. A selected tab gets
     * a 2 px accent border and an unselected one a 1 px border.
     */
    private fun tabBackground(selected: Boolean) = GradientDrawable().apply {
        setColor(Color.parseColor(if (selected) "#1A3A6B" else "#0D1A2E"))
        cornerRadius = 10f
        setStroke(if (selected) 2 else 1,
            Color.parseColor(if (selected) "#4A9EFF" else "#1A2A40"))
    }
}
