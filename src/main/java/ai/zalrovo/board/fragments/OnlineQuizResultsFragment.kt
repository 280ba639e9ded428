/*
 * Shows how students answered one online quiz question: a bar per option with its count,
 * percentage and a mark on the correct answer, above a two-column grid of option texts and a Next
 * button. newInstance puts the quiz and optional results in the arguments Bundle, and onCreate
 * reads them back. When no listener was handed in, onCreate builds one from the host activity.
 * onCreateView binds the views, picks the dark or light palette from shared preferences, then
 * draws the graph and the grid. getResponseCounts turns each student's selected option into
 * per-option counts, and refreshResultsDisplay swaps in new results and redraws both parts.
 */
package ai.zalrovo.board.fragments

import ai.zalrovo.board.OnlineQuizActivity
import ai.zalrovo.board.R
import ai.zalrovo.board.ResultsNextListener
import ai.zalrovo.board.models.Quiz
import ai.zalrovo.board.models.QuizResultsResponse
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

/**
 * Every builder method reads isDarkTheme and the palette fields at the moment it runs.
 * onCreateView sets the flag before anything is drawn, so all views made in one pass share one
 * theme.
 */
class OnlineQuizResultsFragment : Fragment() {

    /**
     * Assigned in onCreate, which throws when the quiz is missing, so any later method can read it
     * without a check.
     */
    private lateinit var quiz: Quiz
    /**
     * Readable from outside but replaced only in onCreate and refreshResultsDisplay. While it is
     * null, getResponseCounts yields all zeros and the graph shows empty bars.
     */
    var quizResults: QuizResultsResponse? = null
        private set
    /**
     * Set either by newInstance or in onCreate. It can stay null, for example after recreation
     * with no results, and then the Next button does nothing.
     */
    private var listener: OnlineQuizResultsListener? = null
    /**
     * This default is used only until onCreateView reads the stored preference.
     */
    private var isDarkTheme = true

    // Theme colors
    private val colorBgDeep       = Color.parseColor("#1A1915")
    /**
     * Most entries come in a dark/light pair picked by isDarkTheme. colorDarkSurface1 and
     * colorBgElev also fill the buttons and option cards, so those sit on the card surface rather
     * than on a solid accent colour.
     */
    private val colorBgPage       = Color.parseColor("#F5F4EF")
    private val colorDarkSurface1 = Color.parseColor("#24231E")
    private val colorDarkSurface2 = Color.parseColor("#302E27")
    private val colorBgElev       = Color.parseColor("#FAF9F5")
    private val colorInkInvert    = Color.parseColor("#F5F4EF")
    private val colorInkDefault   = Color.parseColor("#1A1915")
    private val colorInkFaint     = Color.parseColor("#A8A496")
    private val colorDarkOutline  = Color.parseColor("#4A4740")
    private val colorHairline     = Color.parseColor("#E8E7E2")

    // UI Components
    private lateinit var questionCard: LinearLayout
    private lateinit var questionText: TextView
    private lateinit var resultsTitle: TextView

    // Fixed containers
    private lateinit var barGraphContainer: LinearLayout
    private lateinit var optionsGridContainer: GridLayout
    private lateinit var summaryContainer: LinearLayout

    private lateinit var nextButton: Button

    /**
     * The single callback the Next button forwards to. The fragment keeps no state of its own
     * about it.
     */
    interface OnlineQuizResultsListener {
        fun onNextClicked()
    }

    companion object {
        /**
         * results may be null, and then no "results" key is written, so onCreate reads back null
         * rather than an empty response.
         */
        fun newInstance(
            quiz: Quiz,
            results: QuizResultsResponse?,
            listener: OnlineQuizResultsListener
        ): OnlineQuizResultsFragment {
            return OnlineQuizResultsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("quiz", quiz)
                    results?.let { putSerializable("results", it) }
                }
                // The listener is stored only on this instance, not in the arguments Bundle. A
                // fragment the system recreates from its arguments gets one from its host in
                // onCreate.
                this.listener = listener
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With as? and the throw, a quiz that is absent or of another type fails here instead of
        // at a later lateinit access.
        quiz = arguments?.getSerializable("quiz") as? Quiz
            ?: throw IllegalArgumentException("Quiz required")
        quizResults = arguments?.getSerializable("results") as? QuizResultsResponse
        // Recreated by the system (e.g. after a rotation), it has no listener: Next goes on through
        // the host activity.
        if (listener == null) (activity as? OnlineQuizActivity)?.let { host ->
            quizResults?.let { listener = ResultsNextListener(host, it, quiz) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The preference is read on every view creation, so a theme change shows up the next time
        // the view is built, not in views already on screen.
        val prefs = requireContext().getSharedPreferences("FloatingWidgetPrefs", Context.MODE_PRIVATE)
        isDarkTheme = prefs.getBoolean("isDarkTheme", true)

        val view = inflater.inflate(R.layout.fragment_online_quiz_results, container, false)

        // This order is required. The lateinit views must be bound before applyTheme, setupUI or
        // the drawing methods touch them, and isDarkTheme must be set before any builder reads it.
        initializeViews(view)
        applyTheme(view)
        setupUI()

        // Display results
        displayPopQuizStyleBarGraph()
        displayOptionsGrid()

        return view
    }

    private fun initializeViews(view: View) {
        questionCard = view.findViewById(R.id.questionCard)
        questionText = view.findViewById(R.id.questionText)
        resultsTitle = view.findViewById(R.id.resultsTitle)

        // Initialize containers
        barGraphContainer = view.findViewById(R.id.barGraphContainer)
        optionsGridContainer = view.findViewById(R.id.optionsGridContainer)
        summaryContainer = view.findViewById(R.id.summaryContainer)

        nextButton = view.findViewById(R.id.nextButton)
    }

    private fun applyTheme(view: View) {
        // Apply background theme
        if (view is ConstraintLayout) {
            // Only a ConstraintLayout root gets the page colour. Any other root keeps the
            // background from the layout file.
            view.setBackgroundColor(if (isDarkTheme) colorBgDeep else colorBgPage)
        }

        // Style question card
        questionCard.setBackgroundColor(if (isDarkTheme) colorDarkSurface1 else colorBgElev)
        questionText.setTextColor(if (isDarkTheme) colorInkInvert else colorInkDefault)
    }

    private fun setupUI() {
        // Setup question display
        questionText.text = quiz.questionText
        questionText.maxLines = 3
        questionText.ellipsize = TextUtils.TruncateAt.END
        questionText.textSize = 18f
        questionText.typeface = Typeface.DEFAULT_BOLD
        // Padding goes through dpToPx so it scales with screen density, unlike the raw sp text
        // sizes.
        questionText.setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16))

        // Hide results title
        resultsTitle.visibility = View.GONE

        // Setup buttons
        setupButton(nextButton, "➡️ Next", "#4CAF50") { listener?.onNextClicked() }
    }

    /**
     * Gives the button its label, the themed fill, a border in colorHex, a click action, and a
     * focus effect. The focus effect matters for remote or keyboard navigation, where focus rather
     * than touch picks the button.
     */
    private fun setupButton(button: Button, text: String, colorHex: String, onClick: () -> Unit) {
        button.text = text
        button.textSize = 14f
        // The fill is the card surface, so the label takes the theme's ink.
        button.setTextColor(if (isDarkTheme) Color.WHITE else colorInkDefault)
        button.typeface = Typeface.DEFAULT_BOLD

        val normalBackground = createButtonBackground(colorHex, false)
        button.background = normalBackground

        button.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8))

        // The lambda is called on each click. A null listener makes that call a no-op.
        button.setOnClickListener { onClick() }

        // Focus handling
        button.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // Gaining focus grows the button by 5% over 150 ms and swaps in the focused
                // drawable. Losing focus reverses both, and a new drawable is built on each
                // change.
                view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                button.background = createButtonBackground(colorHex, true)
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                button.background = createButtonBackground(colorHex, false)
            }
        }
    }

    private fun createButtonBackground(colorHex: String, isFocused: Boolean): GradientDrawable {
        // If colorHex cannot be parsed, the border falls back to the same fixed colour the Next
        // button passes, so a bad value never throws out of the focus listener.
        val color = try {
            Color.parseColor(colorHex)
        } catch (e: Exception) {
            Color.parseColor("#4CAF50")
        }

        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE

            // The focused state gets its own fill and a 2dp border. The normal state uses the card
            // surface colour and a 1dp border, so the thicker border and different fill show which
            // button holds focus.
            if (isFocused) {
                setColor(if (isDarkTheme) Color.parseColor("#33FFFFFF") else Color.parseColor("#14000000"))
                setStroke(dpToPx(2), color)
            } else {
                setColor(if (isDarkTheme) colorDarkSurface1 else colorBgElev)
                setStroke(dpToPx(1), color)
            }

            // Square corners, matching the zero radius used on cards and bars.
            cornerRadius = 0f
        }
    }

    /**
     * Pop Quiz style bar graph - DYNAMIC WEIGHT BASED with automatic scaling
     */
    private fun displayPopQuizStyleBarGraph() {
        // Builds one vertical column per non-blank option. Each column stacks a count label, a bar
        // area, a percentage label and a letter label. Bar heights are relative to the largest
        // count, so the most-chosen option always fills its bar area.
        try {
            Log.d("OnlineQuizResults", "📊 Displaying dynamic weight-based bar graph")

            // Colours are picked with index % 4, so a fifth option reuses the first colour.
            val optionColors = listOf("#F44336", "#2196F3", "#FF9800", "#4CAF50")
            val responseCounts = getResponseCounts()
            val totalResponses = responseCounts.sum()
            val hasAnyResponses = totalResponses > 0
            // maxOrNull is null only when there are no options. maxCountForScaling also guards an
            // all-zero list, so the height division never divides by zero.
            val maxCount = responseCounts.maxOrNull() ?: 1
            val maxCountForScaling = if (maxCount > 0) maxCount else 1
            
            // Find correct answer manually
            val actualCorrect = quiz.options.indexOfFirst { it.isCorrect == 1 }

            // Cleared first because refreshResultsDisplay redraws into the same container.
            barGraphContainer.removeAllViews()

            // Setup horizontal bar chart
            barGraphContainer.apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                // The weight sum counts every option, while only non-blank options get a weight-1
                // column. A skipped blank option therefore leaves its share of the width empty.
                weightSum = quiz.options.size.toFloat()
            }

            quiz.options.forEachIndexed { index, option ->
                if (!option.text.isNullOrBlank()) {
                    val count = responseCounts.getOrNull(index) ?: 0
                    // This is integer division, so percentages round down. Counts [3,1,0,0] give
                    // 75% and 25%, while [1,1,1] give 33% each, a total of 99.
                    val percentage = if (hasAnyResponses) (count * 100) / totalResponses else 0
                    // DYNAMIC BAR HEIGHT: Scale based on the maximum count
                    val barHeightWeight = if (hasAnyResponses && count > 0) (count * 100f / maxCountForScaling) else 0f
                    // actualCorrect is -1 when no option has isCorrect == 1. Then no column gets
                    // the check mark or the green percentage.
                    val isCorrect = index == actualCorrect

                    // Create bar column
                    val barColumn = LinearLayout(requireContext()).apply {
                        orientation = LinearLayout.VERTICAL
                        // Zero width with weight 1 gives every column an equal share of the row.
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                            setMargins(dpToPx(8), 0, dpToPx(8), 0)
                        }
                        gravity = Gravity.BOTTOM
                    }

                    // Create count label (topmost)
                    val countLabel = createCountLabel(count, isCorrect).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                            bottomMargin = dpToPx(8)
                        }
                    }

                    // Create bar container
                    val barContainer = LinearLayout(requireContext()).apply {
                        orientation = LinearLayout.VERTICAL
                        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
                        // Inside the bar area, emptySpace and the bar split 100 weight units. With
                        // counts [3,1,0,0], barHeightWeight is 100, 33.3, 0 and 0. A fills its
                        // whole area, B fills a third, and the rest is empty space.
                        weightSum = 100f
                        gravity = Gravity.BOTTOM
                    }

                    // Empty space (fills remaining height)
                    val emptySpace = View(requireContext()).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            0,
                            100f - barHeightWeight
                        )
                    }

                    // Bar segment (dynamic height based on response count, color remains fixed)
                    val barSegment = View(requireContext()).apply {
                        // A zero-count option gets a fixed 4dp bar instead of a zero weight. Its
                        // emptySpace keeps weight 100 and takes the remaining height, so a thin
                        // colour line still shows.
                        layoutParams = if (barHeightWeight > 0) {
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                0,
                                barHeightWeight
                            )
                        } else {
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                dpToPx(4)
                            )
                        }
                        // Use fixed color from the optionColors list
                        background = createBarBackground(optionColors[index % optionColors.size])
                    }

                    // Build bar container
                    barContainer.addView(emptySpace)
                    barContainer.addView(barSegment)

                    // Create percentage label (at the base)
                    val percentageLabel = createPercentageLabel(percentage, hasAnyResponses, isCorrect).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                            topMargin = dpToPx(8)
                            bottomMargin = dpToPx(4)
                        }
                    }

                    // Create option label (bottom) - centered letter with optional green checkmark
                    val optionLabel = LinearLayout(requireContext()).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                        }
                    }
                    
                    val letterText = TextView(requireContext()).apply {
                        // Letters come from the position in quiz.options: 0 is A, 1 is B, and so
                        // on. They do not come from the option's own index field.
                        text = ('A' + index).toString()
                        setTextColor(Color.parseColor(optionColors[index % optionColors.size]))
                        textSize = 16f
                        typeface = Typeface.DEFAULT_BOLD
                    }
                    optionLabel.addView(letterText)
                    
                    if (isCorrect) {
                        val checkText = TextView(requireContext()).apply {
                            text = " ✔"
                            setTextColor(Color.parseColor("#4CAF50"))
                            textSize = 18f
                            typeface = Typeface.DEFAULT_BOLD
                        }
                        optionLabel.addView(checkText)
                    }

                    // Assemble the bar column
                    barColumn.addView(countLabel)
                    // The bar area is the only child with a weight, so it absorbs whatever height
                    // the three labels leave over.
                    barColumn.addView(barContainer)
                    barColumn.addView(percentageLabel)
                    barColumn.addView(optionLabel)

                    barGraphContainer.addView(barColumn)

                    // Staggered fade-in of the bar container
                    barContainer.alpha = 0f
                    // Each column's bar area fades and slides up 50px over 500 ms. It starts 100
                    // ms after the previous one, so the bars appear left to right.
                    barContainer.translationY = 50f
                    barContainer.animate()
                        .alpha(1f)
                        .translationY(0f)
                        .setDuration(500)
                        .setStartDelay(index * 100L)
                        .start()
                }
            }

        } catch (e: Exception) {
            Log.e("OnlineQuizResults", "❌ Error displaying bar graph: ${e.message}", e)
            // Any failure while building replaces the whole graph with an error message. The
            // options grid is drawn separately and is not affected.
            showErrorMessage()
        }
    }

    private fun displayOptionsGrid() {
        try {
            Log.d("OnlineQuizResults", "📋 Displaying 2x2 options grid")

            // Cleared so a refresh does not stack a second set of cards.
            optionsGridContainer.removeAllViews()

            val optionColors = listOf(
                Color.parseColor("#F44336"), // Red for A
                Color.parseColor("#2196F3"), // Blue for B
                Color.parseColor("#FF9800"), // Orange for C
                Color.parseColor("#4CAF50")  // Green for D
            )

            // Add staggered animation for options
            quiz.options.forEachIndexed { index, option ->
                if (index < 4 && !option.text.isNullOrBlank()) {
                    // Only the first four options are shown, and blank ones are skipped. A skipped
                    // option leaves its grid cell empty because the position still comes from
                    // index.
                    val optionCard = createTVOptimizedPopQuizOptionCard(
                        text = option.text,
                        color = optionColors[index % optionColors.size],
                        index = index
                    )

                    val params = GridLayout.LayoutParams().apply {
                        width = 0
                        height = GridLayout.LayoutParams.WRAP_CONTENT
                        // Column is index % 2 and row is index / 2, so index 2 lands in row 1,
                        // column 0 and index 3 in row 1, column 1. Zero width with column weight 1
                        // splits the two columns evenly.
                        columnSpec = GridLayout.spec(index % 2, 1f)
                        rowSpec = GridLayout.spec(index / 2)
                        setMargins(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
                    }
                    // These params replace the ones the card builder set, so the 16dp margins here
                    // are the ones that apply.
                    optionCard.layoutParams = params

                    optionsGridContainer.addView(optionCard)

                    // Staggered animation
                    optionCard.alpha = 0f
                    optionCard.translationY = 75f

                    val alphaAnimator = ObjectAnimator.ofFloat(optionCard, "alpha", 0f, 1f)
                    val translationAnimator = ObjectAnimator.ofFloat(optionCard, "translationY", 75f, 0f)

                    // Alpha and slide run together over 500 ms with a decelerating curve. Each
                    // card starts 125 ms after the one before.
                    AnimatorSet().apply {
                        playTogether(alphaAnimator, translationAnimator)
                        duration = 500
                        startDelay = (index * 125).toLong()
                        interpolator = DecelerateInterpolator()
                    }.start()
                }
            }

            // Force equal row heights after views are laid out
            optionsGridContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first so it runs once. Otherwise the height
                    // changes below would trigger another layout and call it again.
                    optionsGridContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    val childCount = optionsGridContainer.childCount
                    var maxHeight = 0

                    // Find max height needed
                    for (i in 0 until childCount) {
                        // Each child is re-measured at its laid-out width with no height limit,
                        // which gives the height its text really needs.
                        val child = optionsGridContainer.getChildAt(i)
                        child.measure(
                            View.MeasureSpec.makeMeasureSpec(child.width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        )
                        maxHeight = maxOf(maxHeight, child.measuredHeight)
                    }

                    // Apply max height to all children for equal row heights
                    for (i in 0 until childCount) {
                        val child = optionsGridContainer.getChildAt(i)
                        val params = child.layoutParams
                        // Every card gets the tallest height, so all rows and cells match even
                        // when one option wraps to two lines.
                        params.height = maxHeight
                        child.layoutParams = params
                    }

                    optionsGridContainer.requestLayout()
                }
            })

        } catch (e: Exception) {
            // Errors here are only logged. The bar graph and button stay as drawn.
            Log.e("OnlineQuizResults", "❌ Error displaying options grid: ${e.message}", e)
        }
    }

    /**
     * Create optimized TV-ready option card matching Pop Quiz style
     */
    private fun createTVOptimizedPopQuizOptionCard(text: String, color: Int, index: Int): CardView {
        // Builds one non-interactive card. It shows the option's letter in an outlined circle
        // followed by its text, with a 1dp border in the option colour.
        val context = requireContext()
        val cardBackgroundColor = if (isDarkTheme) colorDarkSurface1 else colorBgElev

        return CardView(context).apply {
            // displayOptionsGrid replaces these params with its own, so the 6dp margins here do
            // not reach the screen.
            layoutParams = GridLayout.LayoutParams(
                GridLayout.spec(index / 2, 1f),
                GridLayout.spec(index % 2, 1f)
            ).apply {
                width = 0
                height = GridLayout.LayoutParams.WRAP_CONTENT
                setMargins(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6))
            }

            // Card styling
            elevation = 0f
            radius = 0f
            setCardBackgroundColor(cardBackgroundColor)
            isClickable = false
            // Cards are neither clickable nor focusable, so focus navigation moves only between
            // real controls such as Next.
            isFocusable = false

            // Add subtle border with option color
            val borderDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(cardBackgroundColor)
                setStroke(dpToPx(1), color)
            }
            // This drawable replaces the card background set just above, keeping the same fill and
            // adding the coloured border.
            background = borderDrawable

            // Content layout
            val contentLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8))
                gravity = Gravity.CENTER_VERTICAL
            }

            // Option label (A, B, C, D)
            val labelSize = dpToPx(24)
            val optionLabel = TextView(context).apply {
                this.text = ('A' + index).toString()
                setTextColor(color)
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER

                // Circular background
                val labelBackground = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.TRANSPARENT)
                    setStroke(dpToPx(2), color)
                }
                background = labelBackground

                // Remove all padding to ensure text is perfectly centered
                setIncludeFontPadding(false)
                // Without font padding or view padding, the single letter sits centred in the 24dp
                // circle.
                setPadding(0, 0, 0, 0)

                layoutParams = LinearLayout.LayoutParams(labelSize, labelSize).apply {
                    marginEnd = dpToPx(8)
                }
            }

            // Option text
            val optionTextView = TextView(context).apply {
                this.text = text
                setTextColor(if (isDarkTheme) colorInkInvert else colorInkDefault)
                textSize = 14f
                setLineSpacing(2f, 1.1f)
                // Long options are cut to two lines with an ellipsis, which caps how tall the grid
                // can grow.
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }

            contentLayout.addView(optionLabel)
            contentLayout.addView(optionTextView)

            addView(contentLayout)
        }
    }

    /**
     * Counts votes per option position. Each student's selected_option is matched against the
     * options' own index field rather than their list position. The result always has one entry
     * per option, in the same order as quiz.options.
     */
    private fun getResponseCounts(): List<Int> {
        return try {
            // Initialize map with all option indices
            val countMap = mutableMapOf<Int, Int>()
            // Every position starts at 0, so options nobody chose still get an entry.
            quiz.options.indices.forEach { countMap[it] = 0 }
            
            // Count responses based on option indices
            quizResults?.data?.students?.forEach { student ->
                val optionIndex = student.selected_option
                
                // Find the index that matches this option's index field
                val matchingIndex = quiz.options.indexOfFirst { it.index == optionIndex }
                // A selected_option that matches no option's index field is dropped. For example,
                // with index fields 1, 2, 3, 4, a student who chose 2 adds to position 1, and one
                // who chose 7 is not counted.
                if (matchingIndex >= 0) {
                    countMap[matchingIndex] = (countMap[matchingIndex] ?: 0) + 1
                }
            }
            
            // Return counts in the same order as options
            quiz.options.mapIndexed { index, _ ->
                countMap[index] ?: 0
            }
            
        } catch (e: Exception) {
            Log.e("OnlineQuizResults", "Error getting response counts: ${e.message}", e)
            // On any failure the graph gets all zeros of the right length instead of no list at
            // all.
            List(quiz.options.size) { 0 }
        }
    }    

    /**
     * Returns 0 both when there are no results and when the student list is null.
     */
    fun getCurrentStudentCount(): Int {
        return quizResults?.data?.students?.size ?: 0
    }

    /**
     * Replaces the stored results and redraws the graph and grid. It needs the views bound in
     * onCreateView. If called earlier, the lateinit access throws and is caught and logged, but
     * quizResults has already been replaced.
     */
    fun refreshResultsDisplay(newResults: QuizResultsResponse) {
        try {
            val totalResponses = newResults.data.students?.size ?: 0
            Log.d("OnlineQuizResults", "🔄 Refreshing results display with $totalResponses responses")

            quizResults = newResults

            // Hide the results title
            resultsTitle.visibility = View.GONE
            // The question text is set again, but setupUI's styling is not rerun, because the
            // TextView keeps it.
            questionText.text = quiz.questionText

            // Refresh both displays
            displayPopQuizStyleBarGraph()
            // Each redraw clears its container first. Each grid redraw also registers a new
            // one-shot layout listener to even out row heights.
            displayOptionsGrid()

        } catch (e: Exception) {
            Log.e("OnlineQuizResults", "Error refreshing results display: ${e.message}", e)
        }
    }

    // Helper methods
    private fun createCountLabel(count: Int, isCorrectAnswer: Boolean): TextView {
        // The label shows the raw count. Its background is tinted when the option is the correct
        // one.
        return TextView(requireContext()).apply {
            text = count.toString()
            setTextColor(if (isDarkTheme) Color.WHITE else colorInkDefault)
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            // The bar graph replaces these params, centring the label and putting an 8dp margin
            // below it instead.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(8)
            }

            background = createCountLabelBackground(count > 0, isCorrectAnswer)
            setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6))
            // The text shadow keeps the count readable against tinted label backgrounds.
            setShadowLayer(2f, 1f, 1f, Color.parseColor("#80000000"))
        }
    }

    /**
     * The colour is chosen in priority order: the correct answer is always green, then any
     * responses get the theme's ink, and otherwise a fixed grey is used.
     */
    private fun createPercentageLabel(percentage: Int, hasResponses: Boolean, isCorrectAnswer: Boolean): TextView {
        return TextView(requireContext()).apply {
            text = "$percentage%"
            setTextColor(when {
                isCorrectAnswer -> Color.parseColor("#4CAF50")
                hasResponses -> if (isDarkTheme) Color.parseColor("#FFFFFF") else colorInkDefault
                else -> Color.parseColor("#AAAAAA")
            })
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(4)
            }
        }
    }

    /**
     * Affects only the bar graph container. The grid and Next button are left as they were.
     */
    private fun showErrorMessage() {
        barGraphContainer.removeAllViews()
        val errorText = TextView(requireContext()).apply {
            text = "⚠️ Unable to load results data\nPlease check your connection"
            setTextColor(Color.parseColor("#F44336"))
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
        }
        barGraphContainer.addView(errorText)
    }

    /**
     * Each bar gets a 1dp border in a single fixed colour, which separates the bar from the space
     * around it.
     */
    private fun createBarBackground(colorHex: String): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.parseColor(colorHex))
            cornerRadius = 0f
            setStroke(dpToPx(1), Color.parseColor("#FFFFFF"))
        }
    }

    private fun createCountLabelBackground(hasResponses: Boolean, isCorrectAnswer: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(when {
                // The correct option's label gets its own tint. In the light theme, labels with
                // and without responses share one fill.
                isCorrectAnswer -> Color.parseColor("#334CAF50")
                hasResponses -> if (isDarkTheme) Color.parseColor("#44000000") else Color.parseColor("#22000000")
                else -> Color.parseColor("#22000000")
            })
            cornerRadius = 0f
            setStroke(dpToPx(1), Color.parseColor(if (isDarkTheme) "#FFFFFF" else "#44000000"))
        }
    }

    /**
     * Converts by truncating, not rounding. At density 1.5, 1dp gives 1px and 4dp gives 6px, and
     * at density 0.75, 1dp gives 0px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }
}
