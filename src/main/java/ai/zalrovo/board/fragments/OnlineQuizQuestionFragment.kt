package ai.zalrovo.board.fragments

import ai.zalrovo.board.OnlineQuizActivity
import ai.zalrovo.board.OnlineQuizActivityNextQuestionListener
import ai.zalrovo.board.R
import ai.zalrovo.board.models.Quiz
import ai.zalrovo.board.network.RetrofitClient
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Online Quiz Question Fragment - Shows individual quiz questions with TV-optimized UI
 * Features circular timer
 */
class OnlineQuizQuestionFragment : Fragment() {

    /**
     * These are callbacks to the host. onQuestionTimeout fires once when the countdown reaches
     * zero, and onSkipQuestionClicked fires after the timer is stopped. onShowGraphClicked fires
     * after the Show Graph button has locked itself until resetShowGraphButton.
     */
    interface OnlineQuizQuestionListener {
        fun onQuestionTimeout()
        fun onShowGraphClicked()
        fun onSkipQuestionClicked()
    }

    private var listener: OnlineQuizQuestionListener? = null

    private lateinit var quiz: Quiz

    // UI Components
    private lateinit var quizTitle: TextView
    private lateinit var closeButton: TextView
    private lateinit var timerText: TextView
    private lateinit var timerContainer: LinearLayout
    private lateinit var questionCard: LinearLayout
    private lateinit var questionText: TextView
    private lateinit var questionCounter: TextView
    private lateinit var optionsContainer: LinearLayout
    private lateinit var showOptionsButton: Button
    private lateinit var skipButton: Button
    private lateinit var showGraphButton: Button
    private lateinit var topBar: LinearLayout
    private lateinit var buttonContainer: LinearLayout

    // State
    private var timeRemaining: Int = 0
    private var timerRunnable: Runnable? = null
    private var optionsVisible = false
    private var isProcessingClick = false
    private var announcedLive = false

    // 🎨 THEME SUPPORT (from preferences)
    private var isDarkTheme = true

    // Brand colors (literal)
    private val COLOR_BG_DEEP              = 0xFF1A1915.toInt()
    private val COLOR_BG_PAGE              = 0xFFF5F4EF.toInt()
    private val COLOR_BG_ELEV              = 0xFFFAF9F5.toInt()
    private val COLOR_INK_DEFAULT          = 0xFF1A1915.toInt()
    private val COLOR_INK_INVERT           = 0xFFF5F4EF.toInt()
    private val COLOR_INK_FAINT            = 0xFFA8A496.toInt()

    private val COLOR_DARK_SURFACE_1      = 0xFF24231E.toInt()
    private val COLOR_DARK_SURFACE_2      = 0xFF302E27.toInt()
    private val COLOR_DARK_OUTLINE        = 0xFF4A4740.toInt()
    private val COLOR_HAIRLINE            = 0xFFE8E7E2.toInt()

    // 🔧 TIMER CLEANUP
    private val handler = Handler(Looper.getMainLooper())
    private val DEFAULT_TIME_LIMIT = 30

    companion object {
        private const val ARG_QUIZ = "quiz"

        fun newInstance(quiz: Quiz, listener: OnlineQuizQuestionListener): OnlineQuizQuestionFragment {
            val fragment = OnlineQuizQuestionFragment()
            val args = Bundle()
            args.putSerializable(ARG_QUIZ, quiz)
            fragment.arguments = args
            // The listener is stored only on this instance, not in the arguments. When the system
            // recreates the fragment it uses the no-argument constructor, so onCreate takes the
            // host activity's listener for this question.
            fragment.listener = listener
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The quiz must arrive through newInstance as a Serializable Quiz. A missing or
        // differently typed argument throws here.
        quiz = arguments?.getSerializable(ARG_QUIZ) as? Quiz
            ?: throw IllegalArgumentException("Quiz is required")
        if (listener == null) listener = (activity as? OnlineQuizActivity)?.let { OnlineQuizActivityNextQuestionListener(it, quiz) }

        Log.d("OnlineQuizQuestion", "Fragment created for question ${quiz.questionNumber}, timeLimit=${quiz.timeLimit}, options=${quiz.options.joinToString()}")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Clear any existing callbacks when creating new view
        handler.removeCallbacksAndMessages(null)
        Log.d("OnlineQuizQuestion", "onCreateView: Cleared handler callbacks for question ${quiz.questionNumber}")

        // 🎨 LOAD THEME FROM PREFERENCES
        val sharedPrefs = requireContext().getSharedPreferences("FloatingWidgetPrefs", Context.MODE_PRIVATE)
        // The theme is read on every onCreateView from "FloatingWidgetPrefs", and a missing key
        // means dark. A theme change applies only to views created after it.
        isDarkTheme = sharedPrefs.getBoolean("isDarkTheme", true) // Default to dark

        val view = inflater.inflate(R.layout.fragment_online_quiz_question, container, false)

        initializeViews(view)
        applyTheme(view)
        setupUI()

        return view
    }

    private fun initializeViews(view: View) {
        topBar = view.findViewById(R.id.topBar)
        quizTitle = view.findViewById(R.id.quizTitle)
        closeButton = view.findViewById(R.id.closeButton)
        timerText = view.findViewById(R.id.timerText)
        timerContainer = view.findViewById(R.id.timerContainer)
        questionCard = view.findViewById(R.id.questionCard)
        questionText = view.findViewById(R.id.questionText)
        questionCounter = view.findViewById(R.id.questionCounter)
        optionsContainer = view.findViewById(R.id.optionsContainer)
        showOptionsButton = view.findViewById(R.id.showOptionsButton)
        skipButton = view.findViewById(R.id.skipButton)
        showGraphButton = view.findViewById(R.id.showGraphButton)
        buttonContainer = view.findViewById(R.id.buttonContainer)
    }

    private fun applyTheme(view: View) {
        // Root container
        if (view is androidx.constraintlayout.widget.ConstraintLayout) {
            // The root background is set only when the inflated root is a ConstraintLayout.
            view.setBackgroundColor(if (isDarkTheme) COLOR_BG_DEEP else COLOR_BG_PAGE)
        }

        // Top bar
        topBar.setBackgroundColor(if (isDarkTheme) COLOR_DARK_SURFACE_2 else COLOR_HAIRLINE)
        quizTitle.setTextColor(if (isDarkTheme) COLOR_INK_INVERT else COLOR_INK_DEFAULT)
        closeButton.setTextColor(if (isDarkTheme) COLOR_INK_INVERT else COLOR_INK_DEFAULT)

        // Question text and counter
        questionText.setTextColor(if (isDarkTheme) COLOR_INK_INVERT else COLOR_INK_DEFAULT)
        questionCounter.setTextColor(if (isDarkTheme) COLOR_INK_INVERT else COLOR_INK_DEFAULT)

        // Separator line
        view.findViewById<View>(R.id.separator)?.setBackgroundColor(
            if (isDarkTheme) COLOR_DARK_OUTLINE else COLOR_HAIRLINE
        )

        // Buttons
        val buttonTextColor = if (isDarkTheme) COLOR_INK_INVERT else COLOR_INK_DEFAULT
        listOf(showOptionsButton, skipButton, showGraphButton).forEach { button ->
            button.setTextColor(buttonTextColor)
        }
    }

    private fun setupUI() {
        // Quiz title
        quizTitle.text = quiz.title
        quizTitle.textSize = 24f

        // Question text - keep as visible subtitle, reduce to nice readable size
        questionText.text = quiz.questionText
        questionText.textSize = 18f
        questionText.typeface = Typeface.DEFAULT_BOLD  // Make it bold for prominence
        questionText.maxLines = 3  // Limit to 3 lines max for readability
        questionText.ellipsize = android.text.TextUtils.TruncateAt.END
        questionText.setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16))

        // Question counter - similar size to question text
        questionCounter.text = "Question ${quiz.questionNumber} of ${quiz.totalQuestions}"
        questionCounter.textSize = 18f  // Same size as question text
        questionCounter.gravity = android.view.Gravity.CENTER  // Center alignment
        questionCounter.visibility = View.VISIBLE

        // 🎨 TV-OPTIMIZED TIMER - Perfect circle for all TV devices
        timerText.textSize = 16f
        timerText.background = createPerfectTVCircleBackground()
        timerText.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
        // Replacing the layout params assumes timerText sits inside a LinearLayout. The view is
        // 60dp square, so the oval background is drawn as a circle whatever its 40dp intrinsic
        // size.
        timerText.layoutParams = LinearLayout.LayoutParams(dpToPx(60), dpToPx(60)) // Fixed size
        timerText.visibility = View.GONE  // ✅ Hide timer initially, show only after 'Show Options'

        // Show options button
        showOptionsButton.text = "Show Options"
        showOptionsButton.background = createTVOptimizedButtonBackground("#4682b4")
        showOptionsButton.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8)) // 8dp padding to prevent text cutoff
        showOptionsButton.visibility = View.VISIBLE

        showOptionsButton.setOnClickListener {
            // Ignore if options already shown
            if (optionsVisible) {
                Log.d("OnlineQuizQuestion", "⚡ Options already visible, ignoring click")
                return@setOnClickListener
            }
            showOptions()
        }
        // ⚡ VOICE/KEYBOARD NAVIGATION: Add focus change listener
        showOptionsButton.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.scaleX = 1.1f
                view.scaleY = 1.1f
                showOptionsButton.background = createTVOptimizedButtonBackground("#2F5597") // Focus color
                view.elevation = dpToPx(12).toFloat()
            } else {
                view.scaleX = 1.0f
                view.scaleY = 1.0f
                showOptionsButton.background = createTVOptimizedButtonBackground("#4682b4") // Normal color
                view.elevation = dpToPx(6).toFloat()
            }
        }
        // Skip button (visible initially, hidden when options shown)
        skipButton.text = "Skip"
        skipButton.background = createTVOptimizedButtonBackground("#4682b4")
        skipButton.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8)) // 8dp padding to prevent text cutoff
        skipButton.visibility = View.VISIBLE
        skipButton.setOnClickListener {
            Log.d("OnlineQuizQuestion", "⚡ Skip Question clicked")
            // Clearing the handler stops the countdown first, so a timeout cannot fire after the
            // skip has been reported.
            handler.removeCallbacksAndMessages(null)
            listener?.onSkipQuestionClicked()
        }


        // Show graph button
        showGraphButton.text = "Show Graph"
        showGraphButton.background = createTVOptimizedButtonBackground("#4682b4")
        showGraphButton.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8)) // 8dp padding to prevent text cutoff
        showGraphButton.visibility = View.GONE
        showGraphButton.setOnClickListener {
            // ⚡ INSTANT FEEDBACK - No double clicks, immediate visual response
            if (isProcessingClick) return@setOnClickListener

            // The flag and the disabled state stay set until the host calls resetShowGraphButton.
            // Until then further clicks are ignored and the orange background stays, because the
            // focus listener only restyles the button while it is enabled.
            isProcessingClick = true
            showGraphButton.isEnabled = false
            showGraphButton.background = createTVOptimizedButtonBackground("#FF9800") // Orange while processing

            // 📡 Delegate to listener
            listener?.onShowGraphClicked()

        }
        showGraphButton.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.scaleX = 1.1f
                view.scaleY = 1.1f
                view.elevation = dpToPx(12).toFloat()
                if (showGraphButton.isEnabled) {
                    showGraphButton.background = createTVOptimizedButtonBackground("#2F5597") // Focus color
                }
            } else {
                view.scaleX = 1.0f
                view.scaleY = 1.0f
                view.elevation = dpToPx(6).toFloat()
                if (showGraphButton.isEnabled) {
                    showGraphButton.background = createTVOptimizedButtonBackground("#4682b4") // Normal color
                }
            }
        }
        closeButton.setOnClickListener {
            // Closing is delegated to the activity's back handling.
            requireActivity().onBackPressed()
        }

        closeButton.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.scaleX = 1.1f
                view.scaleY = 1.1f
                view.elevation = dpToPx(12).toFloat()
                closeButton.background = createTVOptimizedButtonBackground("#2F5597")
            } else {
                view.scaleX = 1.0f
                view.scaleY = 1.0f
                view.elevation = dpToPx(6).toFloat()
                closeButton.background = null
            }
        }
    }

    fun showOptions() {
        // Ignore repeated calls once options are shown
        if (optionsVisible) return
        // The flag is set before any other work, so a second call, from the button or the host,
        // returns at once. optionsVisible is never reset, so options are shown at most once per
        // fragment instance.
        optionsVisible = true

        // ⚡ TIMER - Start with exact time limit
        val questionTimeLimit = quiz.timeLimit
        // Zero or negative limits fall back to DEFAULT_TIME_LIMIT, so the countdown always starts
        // at 1 or more.
        timeRemaining = if (questionTimeLimit > 0) questionTimeLimit else DEFAULT_TIME_LIMIT

        // Clean up any existing timer
        handler.removeCallbacksAndMessages(null)

        // ✅ HIDE TOP BAR, HIDE QUSTION COUNTER, FIRST 3 LINES QUESTION TEXT & MOVE IT TO TOP STARTING
        topBar.visibility = View.GONE
        questionCounter.visibility = View.GONE
        
        // Configure questionText for 3 lines with ellipsis
        questionText.apply {
            maxLines = 3
            ellipsize = android.text.TextUtils.TruncateAt.END
            textSize = 18f // Set good readable size
            setTextColor(if (isDarkTheme) COLOR_INK_INVERT else COLOR_INK_DEFAULT)
            typeface = android.graphics.Typeface.DEFAULT_BOLD // Bold for prominence
            setPadding(dpToPx(16), dpToPx(4), dpToPx(16), dpToPx(4)) // Minimal padding
        }
        
        // Configure questionCard to stick close to top
        questionCard.apply {
            // This cast requires questionCard's parent in the layout to be a LinearLayout; any
            // other parent throws ClassCastException.
            val params = layoutParams as LinearLayout.LayoutParams
            params.apply {
                topMargin = dpToPx(8)  // Small margin from quiz title
                bottomMargin = dpToPx(8)  // Small gap before options
                height = LinearLayout.LayoutParams.WRAP_CONTENT
            }
            layoutParams = params
        }

        // A single-value ofFloat animates from the current translationY to 0.
        val slideUp = ObjectAnimator.ofFloat(questionCard, "translationY", 0f).apply {
            duration = 500
            interpolator = DecelerateInterpolator()
        }

        // ⚡ QUICK FADE IN - Show timer immediately
        timerContainer.visibility = View.VISIBLE
        timerText.visibility = View.VISIBLE
        val fadeIn = ObjectAnimator.ofFloat(timerText, "alpha", 0f, 1f).apply {
            duration = 500
        }

        // ✅ ENSURE OPTIONS CONTAINER IS READY
        optionsContainer.visibility = View.VISIBLE
        // Earlier cards are cleared so options never appear twice in the container.
        optionsContainer.removeAllViews()  // Clear any existing views to start fresh

        // ⚡ INSTANT BUTTON CHANGES
        showOptionsButton.visibility = View.GONE
        skipButton.visibility = View.GONE
        // Skip and Show Options are replaced by Show Graph for the rest of the question.
        showGraphButton.visibility = View.VISIBLE

        AnimatorSet().apply {
            playTogether(slideUp, fadeIn)
            start()
        }

        // ⚡ FAST OPTION ANIMATIONS - Now add options AFTER animations started
        // With no options there are no cards, but the countdown still runs.
        if (quiz.options.isEmpty()) { startTimer(); return }

        val colors = listOf(
            Color.parseColor("#F44336"), // Red
            Color.parseColor("#2196F3"), // Blue
            Color.parseColor("#FF9800"), // Orange
            Color.parseColor("#4CAF50")  // Green
        )

        // Only the first four options get a card, lettered A to D and coloured red, blue, orange
        // and green. Further options are ignored, and the modulo never wraps with this limit.
        quiz.options.forEachIndexed { index, option ->
            if (index < 4) {
                // The layout params assigned just below replace the ones set inside the card
                // factory. Each card is therefore a fixed 48dp tall rather than wrapping its
                // content.
                val optionCard = createTVOptimizedPopQuizOptionCard(option.text, colors[index % colors.size], index)

                // Add layout params
                optionCard.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(48)
                ).apply {
                    setMargins(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8))
                }

                optionsContainer.addView(optionCard)

                // ⚡ FAST STAGGERED ANIMATION
                optionCard.alpha = 0f
                optionCard.translationY = 75f

                val cardFadeIn = ObjectAnimator.ofFloat(optionCard, "alpha", 0f, 1f)
                val cardSlideUp = ObjectAnimator.ofFloat(optionCard, "translationY", 75f, 0f)

                AnimatorSet().apply {
                    playTogether(cardFadeIn, cardSlideUp)
                    duration = 500
                    // Cards start 125 ms apart, at 0, 125, 250 and 375 ms, so the fourth finishes
                    // 875 ms after showOptions.
                    startDelay = (index * 125L)
                    interpolator = DecelerateInterpolator()
                    start()
                }
            }
        }
        // Start countdown timer
        startTimer()
    }

    private fun createTVOptimizedPopQuizOptionCard(text: String, color: Int, index: Int): CardView {
        val context = requireContext()
        val cardBackgroundColor = if (isDarkTheme) COLOR_DARK_SURFACE_1 else COLOR_BG_ELEV

        // ✅ Create CardView with TV Optimization
        val card = CardView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8)) // ✅ Spacing for TV Focus
            }

            radius = 0f
            elevation = 0f // ✅ TV Optimization: No heavy shadows
            setCardBackgroundColor(cardBackgroundColor)
            isClickable = true // ✅ TV Navigation
            isFocusable = true // ✅ TV Navigation
            
            // border
            background = GradientDrawable().apply {
                // This drawable becomes the card's background, so the fill colour is repeated here
                // alongside the 2dp border in the option colour.
                shape = GradientDrawable.RECTANGLE
                setColor(cardBackgroundColor)
                setStroke(dpToPx(2), color)
            }

            setOnFocusChangeListener { v, hasFocus -> // ✅ OMNI Consistent TV Focus Change Listener
                if (hasFocus) {
                    v.animate().scaleX(1.02f).scaleY(1.02f).setDuration(150).start()
                    v.background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        // The focused fill is translucent: 0x33 alpha is 20% white on dark, and
                        // 0x14 is about 8% black on light. The border grows from 2dp to 3dp.
                        setColor(Color.parseColor(if (isDarkTheme) "#33FFFFFF" else "#14000000")) // ✅ Highlight
                        setStroke(dpToPx(3), color) // ✅ Thicker color border in focus
                    }
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    v.background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setColor(cardBackgroundColor)
                        setStroke(dpToPx(2), color)
                    }
                }
            }
        }

        // ✅ Inner LinearLayout (Letter + Text)
        val horizontalLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12)) // ✅ TV Visibility
            gravity = Gravity.CENTER_VERTICAL
        }

        // Use the same size for width and height
        val circleSize = dpToPx(32) // Set a single fixed size

        // ✅ Letter Badge — with a fixed size ensuring it's a perfect circle
        val letterDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.TRANSPARENT) // ✅  transparent background
            setStroke(dpToPx(2), color) // ✅ colored border instead
        }

        val letterView = TextView(context).apply {
            // 'A' + index gives A for 0 through D for 3.
            this.text = ('A' + index).toString()
            setTextColor(color) // ✅ Text colored like the border
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = letterDrawable
            includeFontPadding = false // ✅ CRITICAL: Remove extra padding
            setPadding(0, 0, 0, 0) // ✅ CRITICAL: No padding inside

            // ✅ CRITICAL: Make width AND height EXACTLY the same
            layoutParams = LinearLayout.LayoutParams(circleSize, circleSize).apply {
                marginEnd = dpToPx(16)
            }
        }

        // ✅ Option Text
        val optionTextView = TextView(context).apply {
            this.text = text
            setTextColor(if (isDarkTheme) COLOR_INK_INVERT else COLOR_INK_DEFAULT)
            textSize = 18f
            setLineSpacing(4f, 1.1f)
            maxLines = 3
            ellipsize = android.text.TextUtils.TruncateAt.END
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }

        // ✅ Assemble
        horizontalLayout.addView(letterView)
        horizontalLayout.addView(optionTextView)
        card.addView(horizontalLayout)
        card.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.animate().scaleX(0.98f).scaleY(0.98f).setDuration(100).start()
                    true
                }
                // Consuming ACTION_DOWN is what makes the card receive the matching UP. Only UP
                // calls performClick, so a cancelled gesture restores the scale without clicking.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start()
                    if (event.action == MotionEvent.ACTION_UP) {
                        v.performClick()
                    }
                    true
                }
                else -> false
            }
        }

        return card
    }

    /**
     * Timer circle with green background and white border
     */
    private fun createPerfectTVCircleBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL  // Perfect circle shape
            setColor(Color.parseColor("#4CAF50"))  // Green background fill
            setStroke(dpToPx(2), Color.WHITE)  // 2dp width white border

            // 💡 Set fixed size to ensure the oval shape doesn't become an ellipse
            setSize(dpToPx(40), dpToPx(40))
        }
    }

    /**
     * Marks this quiz/question as live on the quiz server, once per fragment.
     */
    private fun announceQuestionLive() {
        // announcedLive is set before the request is launched. The server is therefore notified at
        // most once per fragment instance, even if the timer is restarted.
        if (announcedLive) return
        announcedLive = true

        // Notify quiz server of the quiz start time and the question time
        val quizId = quiz.quizId
        // The snapshot is taken before the countdown starts, so the server gets the full limit. It
        // is sent as "00:mm:ss" with hours fixed at zero: 30 becomes "00:00:30" and 90 becomes
        // "00:01:30". Minutes are not folded into hours.
        val snapshotTimeRemaining = timeRemaining.coerceAtLeast(0)
        // The coroutine is tied to the view lifecycle, so the requests are cancelled if the view
        // is destroyed first. viewLifecycleOwner throws when there is no view, so this path must
        // only run between onCreateView and onDestroyView.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                // Both calls share one try, so if updateQuizTime fails, updateQuestionTime is not
                // sent. Failures are only logged, and because announcedLive is already set this
                // fragment makes no second attempt. The timestamp uses the device's default time
                // zone, and Locale.US keeps the digits ASCII.
                RetrofitClient.quizApiService.updateQuizTime(
                    mapOf(
                        "quiz_id" to quizId,
                        "time"    to currentTime
                    )
                )
                // Set fresh question time, formatted as HH:mm:ss
                val freshTimeRemainingFormatted = String.format(
                    Locale.US,
                    "00:%02d:%02d",
                    snapshotTimeRemaining / 60,
                    snapshotTimeRemaining % 60
                )

                RetrofitClient.quizApiService.updateQuestionTime(
                    mapOf(
                        "quiz_id" to quizId,
                        "question_time" to freshTimeRemainingFormatted
                    )
                )
            } catch (e: Exception) {
                Log.w("OnlineQuizQuestion", "Could not mark question live on quiz server: ${e.message}")
            }
        }
    }

    private fun startTimer() {
        announceQuestionLive()
        // Clear any existing timer first
        timerRunnable?.let { handler.removeCallbacks(it) }
        // This clears everything on this handler, which this fragment alone owns. Any earlier
        // countdown stops before the new one is queued, so only one countdown runs.
        handler.removeCallbacksAndMessages(null) // Clear all callbacks

        Log.d("OnlineQuizQuestion", "Starting timer with $timeRemaining seconds for question ${quiz.questionNumber}")

        // Each run shows the current value, decrements it and reposts itself one second later.
        // With timeRemaining 30 the text goes 30, 29 … 1 over 29 seconds. The run at 30 seconds
        // sees 0, shows "TIME UP!", calls onQuestionTimeout once and does not repost.
        timerRunnable = object : Runnable {
            override fun run() {
                if (timeRemaining > 0) {
                    timerText.text = formatTime(timeRemaining)

                    // Text colour follows the seconds left: above 15 is white, 6 to 15 is yellow,
                    // and 5 and below is pink.
                    if (timeRemaining > 15) {
                        timerText.setTextColor(Color.parseColor("#FFFFFF")) // White
                    } else if (timeRemaining > 5) {
                        timerText.setTextColor(Color.parseColor("#FFFF00")) // Yellow
                    } else {
                        timerText.setTextColor(Color.parseColor("#FF69B4")) // Pink
                    }

                    // From 10 seconds down, each tick restarts a 500 ms fade from 30% to full
                    // alpha, giving one pulse per second.
                    if (timeRemaining <= 10) {
                        val pulseAnimation = ObjectAnimator.ofFloat(timerText, "alpha", 0.3f, 1f).apply {
                            duration = 500
                        }
                        pulseAnimation.start()
                    }

                    timeRemaining--
                    handler.postDelayed(this, 1000)
                } else {
                    timerText.text = "TIME UP!"
                    timerText.setTextColor(Color.parseColor("#FFFFFF"))

                    Log.d("OnlineQuizQuestion", "⚡ ULTRA FAST: Timer expired for question ${quiz.questionNumber}")

                    // Always clear all handler callbacks
                    handler.removeCallbacksAndMessages(null)
                    // The handler was cleared just above, so the host receives one timeout per
                    // countdown.
                    listener?.onQuestionTimeout()
                }
            }
        }

        // ✅ CRITICAL: Show timer immediately and start countdown
        timerText.visibility = View.VISIBLE
        timerText.text = formatTime(timeRemaining)  // Set initial time immediately
        // This runs the first tick on the next message-loop pass. That tick shows the same value
        // set just above before decrementing.
        handler.post(timerRunnable!!)
    }


    private fun formatTime(seconds: Int): String {
        // ✅ Show only seconds
        return seconds.toString()
    }
    private fun createTVOptimizedButtonBackground(colorString: String): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Default color becomes a translucent overlay matching the theme
            val defaultAlpha = if (isDarkTheme) "#33FFFFFF" else "#1A000000"
            // "#4682b4", in any case, is a marker rather than a colour. It is swapped for a
            // translucent theme overlay: 20% white in dark, about 10% black in light. Any other
            // string is parsed as given, and Color.parseColor throws IllegalArgumentException on a
            // malformed one.
            val baseColor = if (colorString.equals("#4682b4", ignoreCase = true)) defaultAlpha else colorString
            setColor(Color.parseColor(baseColor))
            cornerRadius = 0f
            // TV Optimization: High contrast stroke
            setStroke(dpToPx(1), Color.parseColor(if (isDarkTheme) "#55FFFFFF" else "#33000000"))
        }
    }

    /**
     * ⚡ ULTRA FAST: Reset the Show Graph button to its default state
     */
    fun resetShowGraphButton() {
        // A call before onCreateView hits uninitialized lateinit views; the exception is caught
        // and logged. This call also makes the button visible even if options were never shown.
        try {
            Log.d("OnlineQuizQuestion", "⚡ ULTRA FAST: Resetting show graph button")

            // Reset button text and state immediately
            showGraphButton.text = "Show Graph"
            showGraphButton.isEnabled = true
            showGraphButton.background = createTVOptimizedButtonBackground("#4682b4") // Normal color
            isProcessingClick = false

            // Ensure button is visible
            showGraphButton.visibility = View.VISIBLE
            showGraphButton.requestLayout()


        } catch (e: Exception) {
            Log.e("OnlineQuizQuestion", "Error resetting button: ${e.message}", e)
        }
    }
    
    /**
     * Clean up timer callbacks when view is destroyed
     */
    override fun onDestroyView() {
        // This stops the countdown, so no tick touches views of a destroyed hierarchy or reports a
        // timeout after the view is gone. timeRemaining is left as it was.
        super.onDestroyView()
        
        // Clear all handler callbacks and messages
        handler.removeCallbacksAndMessages(null)
        
        // Clear timer runnable if exists
        timerRunnable?.let {
            handler.removeCallbacks(it)
        }
        
        Log.d("OnlineQuizQuestion", "Fragment view destroyed, cleared timer callbacks for question ${quiz.questionNumber}")
    }

    /**
     * The result is truncated toward zero. At density 1.5, 1dp gives 1px and 60dp gives 90px; at
     * density 0.75, 1dp gives 0px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    private fun dpToPx(dp: Float): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }
}
