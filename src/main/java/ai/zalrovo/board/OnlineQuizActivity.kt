/*
 * Runs the teacher's side of an online quiz for one lesson, using the ids passed in the launching
 * intent. On creation it asks the server whether the session is already completed and shows either
 * a start screen or a "Quiz ended" screen. Starting loads the published questions, publishing an
 * unpublished quiz first if needed, and turns the raw maps into Quiz objects. It then steps
 * through them by currentQuestionNumber: question fragment, timed results with polling,
 * leaderboard. After the last question, or a confirmed end, it reports completion to the server,
 * shows a podium of per-student correct answers and finishes later. Re-entry is prevented by the
 * isQuizStarted, isQuizCompleted, isShowingResults and isPollingResults flags, while delays run on
 * one main-thread handler and network work runs in lifecycleScope coroutines.
 */
package ai.zalrovo.board

import ai.zalrovo.board.adapters.QuizAdapter
import ai.zalrovo.board.fragments.OnlineQuizQuestionFragment
import ai.zalrovo.board.fragments.OnlineQuizResultsFragment
import ai.zalrovo.board.fragments.PodiumFragment
import ai.zalrovo.board.fragments.QuestionLeaderboardFragment
import ai.zalrovo.board.models.Option
import ai.zalrovo.board.models.QuestionResult
import ai.zalrovo.board.models.Quiz
import ai.zalrovo.board.models.QuizCloneRequest
import ai.zalrovo.board.models.QuizPublishRequest
import ai.zalrovo.board.models.QuizResultsData
import ai.zalrovo.board.models.QuizResultsResponse
import ai.zalrovo.board.network.QuizStatusRequest
import ai.zalrovo.board.network.RetrofitClient
import ai.zalrovo.board.util.ConfettiManager

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Listens to QuizAdapter events only for ending the quiz: both end callbacks lead to
 * showFinalResults, and received quizzes are ignored because questions come from the API.
 */
class OnlineQuizActivity : AppCompatActivity(), QuizAdapter.QuizEventListener {

    // UI Components
    internal var contentContainer: FrameLayout? = null
    internal var introContainer: LinearLayout? = null
    internal var startQuizButton: Button? = null
    /**
     * Status views are hidden by setupUI and hidden again by the status check, so they are only
     * recoloured by applyTheme.
     */
    private var quizStatusText: TextView? = null
    private var quizStatusSubtext: TextView? = null
    internal var quizStatusContainer: LinearLayout? = null
    internal var backButton: Button? = null
    internal var lessonNameText: TextView? = null
    private var lessonIcon: ImageView? = null
    /**
     * Built in code in onCreate rather than taken from the layout, and added to introContainer; it
     * stays GONE unless the server reports the session as completed.
     */
    internal var quizEndedLabel: TextView? = null
    /**
     * Built in code by addQuizCloseButton and attached to the window content root, so it sits
     * above the layout; it stays GONE until startOnlineQuiz.
     */
    private var quizCloseButton: TextView? = null

    // Parameters from the launching intent
    internal var staffLessonId: Int = 0
    /**
     * These ids, with staffLessonId above, are filled from intent extras by getIntentParameters
     * and are 0 when an extra is missing; they are sent as query arguments and, as strings, in
     * status requests.
     */
    internal var classroomId: Int = 0
    internal var staffId: Int = 0
    internal var subjectId: Int = 0
    internal var subjectSubId: Int = 0
    internal var chapterId: Int = 0
    private var classroomStd: Int = 0
    private var lessonId: Int = 0
    private var teacherName: String = ""

    /**
     * Every delayed step runs on this main-looper handler: first-question start, per-question
     * results timeout and the podium finish. A single removeCallbacksAndMessages(null) therefore
     * cancels all of them at once.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Its event listener is set to this activity in onCreate, before setupUI.
     */
    private val quizAdapter = QuizAdapter()
    private var questionTimer: Job? = null

    // State variables
    private var isQuizStarted = false
    /**
     * Set by a completed status check or by showFinalResults; while true, startOnlineQuiz does
     * nothing.
     */
    internal var isQuizCompleted = false
    private var isDarkTheme = true
    private var receivedQuizzes = mutableListOf<Quiz>()
    /**
     * 1-based position in availableQuestions: question k is at index k-1, and any value above the
     * list size makes showNextQuestion go to the final results.
     */
    internal var currentQuestionNumber = 0
    /**
     * Set to the number of questions that were converted, which can be fewer than the items the
     * server returned.
     */
    internal var totalQuestionsInSession = 0
    /**
     * Reset to 0 when a sequence starts and incremented once per question, when its results first
     * appear.
     */
    internal var questionsAnswered = 0
    /**
     * Holds one results response per question, in question order; aggregatePodiumResults sums
     * correct answers over all entries.
     */
    internal var quizResults = mutableListOf<QuizResultsResponse>()
    private var currentQuestionFragment: OnlineQuizQuestionFragment? = null
    /**
     * Polling refreshes this fragment in place while it is still added; otherwise a new one
     * replaces it and is stored here.
     */
    internal var currentResultsFragment: OnlineQuizResultsFragment? = null

    // Online Quiz specific
    internal var availableQuestions = mutableListOf<Quiz>()
    /**
     * Taken from the first question's quiz_title through extractLessonNameFromTitle; empty when no
     * title was found.
     */
    internal var currentLessonName: String = ""
    /**
     * Lets convertApiDataToQuizzes skip re-deriving the lesson name when the same title arrives
     * again.
     */
    private var currentQuizTitle: String = ""

    // Dynamic polling for results
    private var resultsPollingJob: Job? = null
    /**
     * True from the moment a question's results appear until the leaderboard, the next question or
     * the final results clear it. It blocks a second results screen for the same question and lets
     * the polling loop stop.
     */
    internal var isShowingResults = false
    /**
     * Set before the polling coroutine launches and cleared by stopResultsPolling, so at most one
     * polling loop is started.
     */
    internal var isPollingResults = false

    // The end-quiz overlay while it is open
    private var endQuizDialog: View? = null

    /**
     * All durations are in milliseconds, because they are passed to Handler.postDelayed.
     */
    companion object {
        /**
         * 5 × 60 × 1000 = 300,000 ms: after this delay, if the results are not already on screen,
         * they are shown automatically for the question.
         */
        private const val QUESTION_DISPLAY_DURATION = 5 * 60 * 1000L // 5 minutes to answer
        private const val RESULTS_DISPLAY_DURATION = 10 * 1000L // 10 seconds for results display
        private const val OPTIONS_DISPLAY_DELAY = 2 * 1000L
        private const val PODIUM_DISPLAY_DURATION = 8 * 10000000L
    }
    private val fastResultsClient = okhttp3.OkHttpClient.Builder()
        .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * The order of steps matters. The layout must be set before the close button and findViewById
     * calls, the views must be found before applyTheme, and setupUI hides everything before
     * checkQuizCompletionStatus reveals the right screen once the server answers. Any exception is
     * logged and toasted, and the activity stays open.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            setContentView(R.layout.activity_online_quiz)
            addQuizCloseButton()

            // The theme comes from the same preference file name the floating widget uses; when
            // the key is absent the dark theme is used.
            val prefs = getSharedPreferences("FloatingWidgetPrefs", MODE_PRIVATE)
            isDarkTheme = prefs.getBoolean("isDarkTheme", true)

            // Initialize UI
            contentContainer = findViewById(R.id.contentContainer)
            introContainer = findViewById(R.id.introContainer)
            startQuizButton = findViewById(R.id.startQuizButton)
            quizStatusText = findViewById(R.id.quizStatusText)
            quizStatusSubtext = findViewById(R.id.quizStatusSubtext)
            quizStatusContainer = findViewById(R.id.quizStatusContainer)
            backButton = findViewById(R.id.backButton)
            lessonNameText = findViewById(R.id.lessonNameText)
            lessonIcon = findViewById(R.id.lessonIcon)

            Log.d("OnlineQuizActivity", "onCreate: backButton initialized = ${backButton != null}")

            // Verify critical components
            if (contentContainer == null || startQuizButton == null ||
                quizStatusText == null || backButton == null || lessonNameText == null) {
                Log.e("OnlineQuizActivity", "One or more UI elements not found: " +
                        "contentContainer=${contentContainer != null}, " +
                        "startQuizButton=${startQuizButton != null}, " +
                        "quizStatusText=${quizStatusText != null}, " +
                        "backButton=${backButton != null}, " +
                        "lessonNameText=${lessonNameText != null}")
                Toast.makeText(this, "UI initialization error", Toast.LENGTH_LONG).show()
                // Returning here leaves the inflated layout on screen with no theme, no click
                // listeners and no status check.
                return
            }

            applyTheme()
            getIntentParameters()

            // Setup quiz adapter
            quizAdapter.setEventListener(this)

            setupUI()
            setupClickListeners()
            // Built after applyTheme and takes the muted colour whatever the theme; it starts GONE
            // so the status check alone decides whether it shows.
            quizEndedLabel = TextView(this).apply {
                text = "Quiz ended"
                textSize = 22f
                setTextColor(colorInkMuted)
                gravity = Gravity.CENTER
                visibility = View.GONE
            }
            // Added to the intro container, which holds the start button
            introContainer?.addView(quizEndedLabel)

            Log.d("OnlineQuizActivity", "\uD83D\uDE80 ULTRA FAST RESULTS VERSION INITIALIZED for teacher: $teacherName")

            // Force back button visible
            backButton?.visibility = View.VISIBLE
            Log.d("OnlineQuizActivity", "onCreate: Forced backButton visibility to VISIBLE")

            // Check completion status to decide which UI to show
            checkQuizCompletionStatus()

        } catch (e: Exception) {
            // Any exception thrown during setup lands here; the views found so far keep whatever
            // state they had reached.
            Log.e("OnlineQuizActivity", "Error in onCreate: ${e.message}", e)
            Toast.makeText(this, "Error initializing online quiz: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Theme palette as ARGB values. These hex literals exceed Int range and are Long, so toInt()
     * keeps the low 32 bits, giving the Int colour values Android's setters take.
     */
    private val colorBgDeep     = 0xFF1A1915.toInt()
    private val colorBgPage     = 0xFFF5F4EF.toInt()
    private val colorDarkSurface2 = 0xFF302E27.toInt()
    private val colorBgElev     = 0xFFFAF9F5.toInt()
    private val colorInkDefault = 0xFF1A1915.toInt()    // default text
    private val colorInkInvert  = 0xFFF5F4EF.toInt()    // inverted text for dark bg
    private val colorInkMuted   = 0xFF6B6B6B.toInt()    // secondary text
    private val colorInkFaint   = 0xFFA8A496.toInt()    // tertiary text
    private val colorDarkOutline = 0xFF4A4740.toInt()   // dark-mode outline
    private val colorHairline    = 0xFFE8E7E2.toInt()   // light-mode rule

    /**
     * For every themed view it picks one of two palette colours from isDarkTheme. Safe-call chains
     * skip views that were not found, so it also works when the optional views are missing.
     */
    private fun applyTheme() {
        findViewById<ConstraintLayout>(R.id.onlineQuizRoot)?.setBackgroundColor(
            if (isDarkTheme) colorBgDeep else colorBgPage)
        lessonNameText?.setTextColor(
            if (isDarkTheme) colorInkInvert else colorInkDefault)
        quizStatusText?.setTextColor(
            if (isDarkTheme) colorInkInvert else colorInkDefault)
        quizStatusSubtext?.setTextColor(
            if (isDarkTheme) colorInkFaint else colorInkMuted)
        startQuizButton?.setTextColor(
            if (isDarkTheme) colorInkInvert else colorInkDefault)
        // Tints the button's existing background instead of replacing it, so its shape and ripple
        // from the layout are kept.
        backButton?.backgroundTintList = ColorStateList.valueOf(
            if (isDarkTheme) colorDarkSurface2 else colorBgElev)
        backButton?.setTextColor(
            if (isDarkTheme) colorInkInvert else colorInkDefault)
        quizStatusContainer?.apply {
            // A new square-cornered drawable with a 2 px outline replaces the container background
            // each time the theme is applied.
            val bg = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 0f
                setColor(if (isDarkTheme) colorDarkSurface2 else colorBgElev)
                setStroke(2, if (isDarkTheme) colorDarkOutline else colorHairline)
            }
            background = bg
        }
    }

    /**
     * A missing extra gives 0 for ids and an empty string for the name; nothing here rejects zero
     * ids, so they go to the server as they are.
     */
    private fun getIntentParameters() {
        staffLessonId = intent.getIntExtra("staffLessonId", 0)
        classroomId = intent.getIntExtra("classroomId", 0)
        staffId = intent.getIntExtra("staffId", 0)
        subjectId = intent.getIntExtra("subjectId", 0)
        subjectSubId = intent.getIntExtra("subjectSubId", 0)
        chapterId = intent.getIntExtra("chapterId", 0)
        classroomStd = intent.getIntExtra("classroomStd", 0)
        lessonId = intent.getIntExtra("lessonId", 0)
        teacherName = intent.getStringExtra("teacherName") ?: ""
    }

    /**
     * Hides every view the status check will decide on; the back button is left alone so the user
     * can always leave.
     */
    private fun setupUI() {
        // Hide everything initially - only show what's needed
        startQuizButton?.visibility = View.GONE
        contentContainer?.visibility = View.GONE
        quizStatusText?.visibility = View.GONE // Hide status text initially
        quizStatusContainer?.visibility = View.GONE // Hide entire container
        lessonNameText?.visibility = View.GONE // Hide lesson name until status is known
        introContainer?.visibility = View.GONE // Hide intro container

        Log.d("OnlineQuizActivity", "setupUI: All UI hidden, waiting for status check")
    }

    /**
     * Creates the round close control in code, pinned to the top-end corner of the content root
     * with elevation 24, so it draws above the quiz fragments. Clicking it finishes the activity,
     * and onDestroy then does the cleanup.
     */
    private fun addQuizCloseButton() {
        // Sizes are in dp and converted to pixels; at density 2.0 the button is 96 px square with
        // a 24 px margin.
        val density = resources.displayMetrics.density
        val size = (48 * density).toInt()
        val margin = (12 * density).toInt()

        quizCloseButton = TextView(this).apply {
            text = "\u2715"
            textSize = 22f
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt()) // WHITE

            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x99000000.toInt()) // dark overlay for visibility
            }

            contentDescription = "Close quiz"
            isFocusable = true
            isClickable = true
            elevation = 24f
            visibility = View.GONE
            setOnClickListener {
                Log.d("OnlineQuizActivity", "Quiz close (\u2715) clicked, returning to features")
                finish()
            }
        }

        // android.R.id.content is the FrameLayout that holds the layout from setContentView, so
        // the button is added after that layout and drawn over it.
        val root = findViewById<FrameLayout>(android.R.id.content)

        root.addView(
            quizCloseButton,
            android.widget.FrameLayout.LayoutParams(
                size,
                size,
                Gravity.TOP or Gravity.END
            ).apply {
                setMargins(margin, margin, margin, margin)
            }
        )

        // Respect notch / cutout / status bar
        ViewCompat.setOnApplyWindowInsetsListener(quizCloseButton!!) { view, insets ->
            val cutout = insets.getInsets(
                androidx.core.view.WindowInsetsCompat.Type.systemBars() or
                        androidx.core.view.WindowInsetsCompat.Type.displayCutout()
            )

            // The top and end margins grow by the system bar and cutout insets; with a 24 px
            // margin and an 80 px top inset, the top margin becomes 104 px. The insets are
            // returned unconsumed so other views still receive them.
            val params = view.layoutParams as FrameLayout.LayoutParams
            params.setMargins(
                margin,
                cutout.top + margin,
                cutout.right + margin,
                margin
            )
            view.layoutParams = params

            insets
        }
    }
    /**
     * Start goes through startOnlineQuiz, which ignores repeat taps; back simply finishes, which
     * triggers onDestroy cleanup.
     */
    private fun setupClickListeners() {
        startQuizButton?.setOnClickListener {
            startOnlineQuiz()
        }

        backButton?.setOnClickListener {
            Log.d("OnlineQuizActivity", "Back button clicked, finishing activity")
            finish()
        }
    }
    /**
     * The completion check runs on the IO dispatcher. It counts as completed only when the
     * response is successful, has a body with success true, and the first data entry has
     * session_completed above 0. For example, data [{session_completed: 1}] gives the ended
     * screen, while an empty or null data list counts as 0 and gives the start screen.
     */
    private fun checkQuizCompletionStatus() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Any failure falls back to the start screen
            val sessionCompleted = try {
                val request = QuizStatusRequest(classroomId.toString(), subjectId.toString(), staffLessonId.toString(), chapterId.toString())
                val response = RetrofitClient.quizApiService.getQuizCompletionStatus(request)
                val status = response.body()
                response.isSuccessful && status != null && status.success &&
                        (status.data?.firstOrNull()?.session_completed ?: 0) > 0
            } catch (e: Exception) {
                Log.e("OnlineQuizActivity", "Error checking quiz completion: ${e.message}", e)
                false
            }

            // Views may only be touched on the main thread, so the UI choice switches back to Main
            // after the network call.
            withContext(Dispatchers.Main) {
                introContainer?.visibility = View.VISIBLE
                quizStatusText?.visibility = View.GONE
                quizStatusSubtext?.visibility = View.GONE

                // make sure back visible (so teacher can go back)
                backButton?.visibility = View.VISIBLE

                if (sessionCompleted) {
                    // Setting the flag as well as hiding the button keeps startOnlineQuiz inert
                    // even if the button is shown again later.
                    isQuizCompleted = true
                    startQuizButton?.visibility = View.GONE
                    lessonNameText?.visibility = View.VISIBLE
                    lessonNameText?.text = "Quiz ended"
                    quizEndedLabel?.visibility = View.VISIBLE
                } else {
                    // Not completed: show the start screen
                    lessonNameText?.visibility = View.GONE
                    startQuizButton?.visibility = View.VISIBLE
                    startQuizButton?.isEnabled = true
                    quizEndedLabel?.visibility = View.GONE
                    // Reset here so a start screen reached after a failed start accepts a new tap.
                    isQuizStarted = false
                    Log.d("OnlineQuizActivity", "checkQuizCompletionStatus: displayed start screen")
                }
            }
        }
    }

    private fun startOnlineQuiz() {
        // isQuizStarted is set before the coroutine launches, so a second tap while questions load
        // is ignored.
        if (!isQuizStarted && !isQuizCompleted) {
            quizCloseButton?.visibility = View.VISIBLE
            Log.d("OnlineQuizActivity", "\uD83D\uDE80 Starting ULTRA FAST Online Quiz")

            // Clean up UI
            introContainer?.visibility = View.GONE
            startQuizButton?.visibility = View.GONE
            quizStatusText?.visibility = View.GONE
            backButton?.visibility = View.GONE
            lessonNameText?.visibility = View.GONE

            contentContainer?.visibility = View.VISIBLE
            isQuizStarted = true

            Toast.makeText(this, "Preparing quiz...", Toast.LENGTH_SHORT).show()
            // The coroutine belongs to lifecycleScope, so it is cancelled when the activity is
            // destroyed.
            lifecycleScope.launch { startOnlineQuizSafely() }
        }
    }

    // Restore UI if quiz failed to start
    internal fun restoreStartScreenOnError() {
        // Clearing isQuizStarted re-enables startOnlineQuiz; the content container is hidden again
        // so the intro screen is what shows.
        isQuizStarted = false
        introContainer?.visibility = View.VISIBLE
        startQuizButton?.visibility = View.VISIBLE
        backButton?.visibility = View.VISIBLE
        lessonNameText?.visibility = View.VISIBLE
        contentContainer?.visibility = View.GONE
    }

    // Load questions from the published quiz, publishing an unpublished one if needed
    internal suspend fun loadQuizQuestions() {
        // Precondition: the first Toast is shown without switching context, so this must be
        // entered on the main thread. A non-empty published list is converted and started.
        // Otherwise a missing or empty unpublished list restores the start screen, and an
        // unpublished quiz is published, after which publishQuizzes calls back into this method.
        // Any exception restores the start screen.
        try {
            Toast.makeText(this, "Loading questions...", Toast.LENGTH_SHORT).show()

            val publishedResponse = RetrofitClient.quizApiService.getPublishedQuiz(
                staffLessonId, classroomId, staffId, subjectId, subjectSubId, chapterId
            )
            // Both a failed response and an empty list fall through to the unpublished check.
            if (publishedResponse.isSuccessful && !publishedResponse.body().isNullOrEmpty()) {
                Log.d("OnlineQuizActivity", "Found published quiz")
                convertApiDataToQuizzes(publishedResponse.body()!!)
                withContext(Dispatchers.Main) {
                    // Counting and starting happen on Main because startQuestionSequence shows
                    // toasts and posts to the main handler.
                    totalQuestionsInSession = availableQuestions.size
                    updateQuizTitleWithLessonInfo()
                    startQuestionSequence()
                }
                return
            }

            val unpublishedResponse = RetrofitClient.quizApiService.getUnpublishedQuiz(
                staffLessonId, classroomId, staffId, subjectId, subjectSubId, chapterId
            )
            if (!unpublishedResponse.isSuccessful || unpublishedResponse.body().isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@OnlineQuizActivity, "No quiz available", Toast.LENGTH_LONG).show()
                    restoreStartScreenOnError()
                }
                return
            }

            Log.d("OnlineQuizActivity", "Found unpublished quiz, publishing...")
            withContext(Dispatchers.Main) {
                Toast.makeText(this@OnlineQuizActivity, "Publishing quiz...", Toast.LENGTH_SHORT).show()
            }
            // publishQuizzes calls loadQuizQuestions again after publishing, so control returns
            // here for a fresh published lookup.
            publishQuizzes()
        } catch (e: Exception) {
            Log.e("OnlineQuizActivity", "Error loading quiz: ${e.message}", e)
            withContext(Dispatchers.Main) {
                Toast.makeText(this@OnlineQuizActivity, "Failed to load quiz", Toast.LENGTH_LONG).show()
                restoreStartScreenOnError()
            }
        }
    }

    // Publish the lesson quiz for today's date, then reload the questions
    private suspend fun publishQuizzes() {
        try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            dateFormat.timeZone = TimeZone.getTimeZone("Asia/Kolkata")
            val currentDate = dateFormat.format(Date())

            val request = QuizPublishRequest(
                staffLessonId, staffId, classroomId, subjectId, subjectSubId, chapterId, currentDate
            )
            val response = RetrofitClient.quizApiService.publishLessonQuizAll(request)
            if (!response.isSuccessful) {
                throw Exception("Failed to publish quiz: ${response.message()}")
            }

            Log.d("OnlineQuizActivity", "Quiz published successfully")
            withContext(Dispatchers.Main) {
                Toast.makeText(this@OnlineQuizActivity, "Quiz published", Toast.LENGTH_SHORT).show()
            }

            // The reload comes 2 seconds after a successful publish, and the published list is
            // requested again from scratch.
            delay(2000L)
            loadQuizQuestions()
        } catch (e: Exception) {
            Log.e("OnlineQuizActivity", "Error publishing quiz: ${e.message}", e)
            withContext(Dispatchers.Main) {
                Toast.makeText(this@OnlineQuizActivity, "Failed to publish quiz", Toast.LENGTH_LONG).show()
                restoreStartScreenOnError()
            }
        }
    }

    // Clone standard quizzes into this classroom, then publish them
    private suspend fun cloneQuizzesFromStandard(standardQuizzes: List<Any>) {
        try {
            Log.d("OnlineQuizActivity", "Cloning ${standardQuizzes.size} quizzes")

            standardQuizzes.forEachIndexed { index, quizItem ->
                try {
                    val quizId = extractQuizId(quizItem)
                    if (quizId != null) {
                        val request = QuizCloneRequest(quizId, classroomId)
                        val response = RetrofitClient.quizApiService.cloneQuiz(request)
                        if (response.isSuccessful) {
                            Log.d("OnlineQuizActivity", "Successfully cloned quiz $quizId")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("OnlineQuizActivity", "Error cloning quiz item #$index: ${e.message}", e)
                }
            }

            withContext(Dispatchers.Main) {
                Toast.makeText(this@OnlineQuizActivity, "Quizzes cloned", Toast.LENGTH_SHORT).show()
            }

            delay(1000L)
            publishQuizzes()
        } catch (e: Exception) {
            Log.e("OnlineQuizActivity", "Error cloning quizzes: ${e.message}", e)
            withContext(Dispatchers.Main) {
                Toast.makeText(this@OnlineQuizActivity, "Failed to clone quizzes", Toast.LENGTH_LONG).show()
                restoreStartScreenOnError()
            }
        }
    }

    // Quiz id is either at the top level or inside the nested "quiz" map
    private fun extractQuizId(quizItem: Any?): Int? {
        return try {
            if (quizItem is Map<*, *>) {
                (quizItem["quiz_id"] as? Number)?.toInt()
                    ?: ((quizItem["quiz"] as? Map<*, *>)?.get("quiz_id") as? Number)?.toInt()
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("OnlineQuizActivity", "Quiz ID extraction error: ${e.message}", e)
            null
        }
    }

    /**
     * Clears the list first so a reload replaces the questions instead of appending. An item is
     * used only when it is a map holding a "quiz" map and an "options" list. Question numbers come
     * from the raw position: with three items where the second is malformed, the questions are
     * numbered 1 and 3, each with a total of 3.
     */
    private fun convertApiDataToQuizzes(apiData: List<Any>) {
        availableQuestions.clear()

        apiData.forEachIndexed { index, item ->
            try {
                if (item is Map<*, *>) {
                    val quizMap = item["quiz"] as? Map<*, *>
                    // The cast does not check the element types; a non-map option makes
                    // convertMapToQuiz throw, and the catch below skips that item.
                    @Suppress("UNCHECKED_CAST")
                    val optionsList = item["options"] as? List<Map<*, *>>

                    if (quizMap != null && optionsList != null) {
                        val quiz = convertMapToQuiz(quizMap, optionsList, index + 1, apiData.size)
                        availableQuestions.add(quiz)

                        // The first question carries the quiz title
                        if (index == 0) {
                            val quizTitle = (quizMap["quiz_title"] as? String) ?: ""
                            if (quizTitle.isNotBlank() && quizTitle != currentQuizTitle) {
                                currentQuizTitle = quizTitle
                                currentLessonName = extractLessonNameFromTitle(quizTitle)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("OnlineQuizActivity", "Error converting API data to quiz: ${e.message}", e)
            }
        }

        Log.d("OnlineQuizActivity", "Converted ${availableQuestions.size} questions")
    }

    /**
     * Takes the text before the last "(" when both parentheses occur, otherwise the text before
     * the first "Lesson", otherwise the whole title. "Fractions (Chapter 3)" gives "Fractions",
     * "Fractions Lesson 2" gives "Fractions", and "Lesson 2" gives an empty string.
     */
    internal fun extractLessonNameFromTitle(fullTitle: String): String {
        return try {
            // Extract just the lesson name, not the full formatted title
            when {
                fullTitle.contains("(") && fullTitle.contains(")") -> {
                    fullTitle.substring(0, fullTitle.lastIndexOf("(")).trim()
                }
                fullTitle.contains("Lesson") -> {
                    fullTitle.substring(0, fullTitle.indexOf("Lesson")).trim()
                }
                else -> fullTitle
            }
        } catch (e: Exception) {
            Log.e("OnlineQuizActivity", "Error extracting lesson name: ${e.message}", e)
            fullTitle
        }
    }

    /**
     * Missing or non-numeric fields become 0, and missing texts get defaults. Options are sorted
     * by their index field, keeping server order among equal indexes. Exactly two options make the
     * type "TrueFalse", and any other count makes it "MCQ". The time limit is in seconds, parsed
     * from an hh:mm:ss string.
     */
    private fun convertMapToQuiz(
        quiz: Map<*, *>,
        options: List<Map<*, *>>,
        questionNumber: Int,
        totalQuestions: Int
    ): Quiz {
        val quizOptions = options.map { opt ->
            Option(
                text = (opt["question_option_text"] as? String) ?: "",
                isCorrect = (opt["question_option_correct"] as? Number)?.toInt() ?: 0,
                optionId = (opt["quiz_question_option_id"] as? Number)?.toInt(),
                index = (opt["question_option_index"] as? Number)?.toInt() ?: 0
            )
        }.sortedBy { it.index }

        return Quiz(
            quizQuestionId = (quiz["quiz_question_id"] as? Number)?.toInt() ?: 0,
            quizId = (quiz["quiz_id"] as? Number)?.toInt() ?: 0,
            quizQuestionTypeId = (quiz["quiz_question_type_id"] as? Number)?.toInt() ?: 0,
            staffLessonId = (quiz["staff_lesson_id"] as? Number)?.toInt() ?: 0,
            staffId = (quiz["staff_id"] as? Number)?.toInt() ?: 0,
            classroomId = (quiz["classroom_id"] as? Number)?.toInt() ?: 0,
            subjectId = (quiz["subject_id"] as? Number)?.toInt() ?: 0,
            subjectSubId = (quiz["subject_sub_id"] as? Number)?.toInt() ?: 0,
            chapterId = (quiz["chapter_id"] as? Number)?.toInt() ?: 0,
            questionText = (quiz["question_text"] as? String) ?: "Question",
            options = quizOptions,
            type = if (options.size == 2) "TrueFalse" else "MCQ",
            timeLimit = parseTimeToSeconds((quiz["question_time"] as? String) ?: "00:00:30"),
            title = (quiz["quiz_title"] as? String) ?: "Online Quiz",
            questionNumber = questionNumber,
            totalQuestions = totalQuestions
        )
    }

    /**
     * Reads the minutes and seconds fields of hh:mm:ss and ignores the hours. "00:01:15" gives 75,
     * "00:02" gives 150 because missing seconds default to 30, and "abc" gives 30. "01:00:00"
     * gives 0.
     */
    private fun parseTimeToSeconds(timeString: String): Int {
        return try {
            val parts = timeString.split(":")
            val minutes = parts.getOrNull(1)?.toIntOrNull() ?: 0
            val seconds = parts.getOrNull(2)?.toIntOrNull() ?: 30
            minutes * 60 + seconds
        } catch (e: Exception) {
            30
        }
    }

    internal fun updateQuizTitleWithLessonInfo() {
        try {
            val displayTitle = if (currentLessonName.isNotBlank()) {
                "\uD83C\uDF10 Online Quiz - $currentLessonName (Chapter $chapterId)"
            } else {
                "\uD83C\uDF10 Online Quiz - Chapter $chapterId"
            }
        } catch (e: Exception) {
            Log.e("OnlineQuizActivity", "Error updating title: ${e.message}", e)
        }
    }

    private fun updateQuizTitleWithQuestion(questionNum: Int) {
        try {
            val safeQuestionNum = questionNum.coerceAtLeast(1)
            val titleWithQuestion = if (currentLessonName.isNotBlank()) {
                "Question $safeQuestionNum - $currentLessonName (Chapter $chapterId)"
            } else {
                "Question $safeQuestionNum - Chapter $chapterId"
            }
        } catch (e: Exception) {
            Log.e("OnlineQuizActivity", "Error updating title with question: ${e.message}", e)
        }
    }

    /**
     * An empty list toasts and returns without touching the counters. Otherwise the counters are
     * reset and the first question appears after 1,000 ms through the handler, so clearing the
     * handler before then cancels it.
     */
    internal fun startQuestionSequence() {
        if (availableQuestions.isEmpty()) {
            Toast.makeText(this, "No questions available", Toast.LENGTH_LONG).show()
            return
        }

        currentQuestionNumber = 1
        questionsAnswered = 0

        Toast.makeText(this, "Starting quiz with ${availableQuestions.size} questions", Toast.LENGTH_SHORT).show()

        // Start displaying questions
        handler.postDelayed({
            showNextQuestion()
        }, 1000)
    }

    /**
     * Shows the question at currentQuestionNumber as set by the caller; once that number passes
     * the list size, it goes to the final results instead.
     */
    internal fun showNextQuestion() {
        if (currentQuestionNumber <= availableQuestions.size) {
            val question = availableQuestions[currentQuestionNumber - 1]

            // Clearing the flag lets the new question's results, and its timeout, go ahead.
            if (isShowingResults) {
                isShowingResults = false
            }

            Log.d("OnlineQuizActivity", "\uD83D\uDCFA Showing question ${currentQuestionNumber}/${availableQuestions.size} - ULTRA FAST RESULTS")

            Toast.makeText(this, "Question $currentQuestionNumber/${availableQuestions.size}", Toast.LENGTH_SHORT).show()

            // Show question fragment and store reference
            currentQuestionFragment = OnlineQuizQuestionFragment.newInstance(
                question,
                OnlineQuizActivityNextQuestionListener(this, question)
            )
            // showFragment commits synchronously, so the fragment is attached before the results
            // timeout is posted.
            showFragment(currentQuestionFragment!!)

            // Show results after the question time limit, unless the teacher has moved on to
            // another question meanwhile
            handler.postDelayed({
                if (!isShowingResults && availableQuestions.getOrNull(currentQuestionNumber - 1) == question) {
                    showPlaceholderResults(question)
                }
            }, QUESTION_DISPLAY_DURATION)

        } else {
            showFinalResults()
        }
    }

    /**
     * The flag check makes a second call for the same question return at once, so
     * questionsAnswered grows once per question. An empty placeholder shows immediately, the first
     * real results are fetched on IO, and polling then continues from there.
     */
    internal fun showPlaceholderResults(quiz: Quiz) {
        if (isShowingResults) {
            return
        }

        isShowingResults = true
        questionsAnswered++

        Toast.makeText(this, "\u26A1 Loading results...", Toast.LENGTH_SHORT).show()

        // Create minimal results fragment immediately
        val placeholderResults = createEmptyResultsResponse(quiz)

        currentResultsFragment = OnlineQuizResultsFragment.newInstance(
            quiz,
            placeholderResults,
            PlaceholderResultsListener(this, placeholderResults, quiz)
        )
        // The animated replace commits asynchronously, unlike showFragment.
        showFragmentWithAnimation(currentResultsFragment!!)
        // The question fragment, which is being replaced, has its show-graph button reset.
        currentQuestionFragment?.resetShowGraphButton()
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.quizApiService.getQuizResults(quiz.quizQuestionId)
                val initialResults = response.body()
                // Polling starts whenever the first request returns, even on an unsuccessful
                // response, unless the teacher has left the results (the leaderboard) meanwhile;
                // the results are stored all the same. If the request throws, the catch below runs
                // and no polling starts.
                withContext(Dispatchers.Main) {
                    // Right after the append, updateResultsFragmentWithNewData finds this same
                    // response as the last entry with the same question id and replaces it with
                    // itself, so no second entry is added.
                    if (response.isSuccessful && initialResults != null) {
                        quizResults.add(initialResults)
                        if (isShowingResults) updateResultsFragmentWithNewData(quiz, initialResults)
                    }
                    if (isShowingResults) startDynamicResultsPolling(quiz)
                }
            } catch (e: Exception) {
                Log.e("OnlineQuizActivity", "Error loading results: ${e.message}", e)
            }
        }
    }

    /**
     * Clearing isShowingResults tells the polling loop the results are gone and lets the next
     * question's results be shown.
     */
    internal fun showQuestionLeaderboard(quiz: Quiz, results: QuizResultsResponse) {
        // Reset results state
        isShowingResults = false

        // Show leaderboard fragment
        // Next ends this question's quiz on the server, then moves on (the final results after the
        // last question).
        val fragment = QuestionLeaderboardFragment.newInstance(quiz, results, OnlineQuizLeaderboardListener(this))
        showFragmentWithAnimation(fragment)
    }

    // Starts dynamic results updating
    internal fun startDynamicResultsPolling(quiz: Quiz) {
        // Only one polling loop may run. It ends when stopResultsPolling clears the flag or
        // cancels the job, when the results leave the screen, or after 20 polls.
        if (isPollingResults) {
            Log.d("OnlineQuizActivity", "\uD83D\uDD04 Already polling results, skipping")
            return
        }

        isPollingResults = true
        Log.d("OnlineQuizActivity", "\uD83D\uDD04 Starting dynamic results polling for quiz ${quiz.quizQuestionId}")
        // The job is kept so stopResultsPolling can cancel it; it runs on IO, so
        // pollDynamicResults must switch to Main for any view work.
        resultsPollingJob = lifecycleScope.launch(Dispatchers.IO) {
            pollDynamicResults(quiz)
        }
    }
    /**
     * When question 42's response is last in quizResults, a fresh response for 42 replaces it,
     * while one for 43 is appended. A results fragment that is still added and not detached is
     * refreshed in place. Otherwise a new fragment with a ResultsNextListener replaces the
     * content.
     */
    internal fun updateResultsFragmentWithNewData(quiz: Quiz, freshResults: QuizResultsResponse) {
        try {
            // Store fresh results in our results list
            // Polls replace the last entry when it is this question's, the one the first successful
            // fetch in showPlaceholderResults appended; else (that fetch failed) they append one.
            // This keeps one entry per question for the podium totals.
            if (quizResults.lastOrNull()?.data?.question?.quiz_question_id == freshResults.data?.question?.quiz_question_id) {
                quizResults[quizResults.size - 1] = freshResults
            } else {
                quizResults.add(freshResults)
            }

            // Update results fragment if it exists
            currentResultsFragment?.let { existingFragment ->
                if (existingFragment.isAdded && !existingFragment.isDetached) {
                    // Fragment is still active - update it directly
                    existingFragment.refreshResultsDisplay(freshResults)
                    // A null students list counts as 0 responses.
                    val totalResponses = freshResults.data.students?.size ?: 0
                    Log.d("OnlineQuizActivity", "\uD83D\uDD04 Refreshed existing results fragment with $totalResponses responses")
                    return
                }
            }

            // Create new results fragment
            val newResultsFragment = OnlineQuizResultsFragment.newInstance(
                quiz,
                freshResults,
                ResultsNextListener(this, freshResults, quiz)
            )

            currentResultsFragment = newResultsFragment
            showFragmentWithAnimation(newResultsFragment)

            val totalResponses = freshResults.data.students?.size ?: 0
            Log.d("OnlineQuizActivity", "\uD83D\uDD04 Results fragment created with $totalResponses responses")

        } catch (e: Exception) {
            Log.e("OnlineQuizActivity", "Error updating results fragment: ${e.message}", e)
        }
    }

    // Stop polling results
    internal fun stopResultsPolling() {
        // The flag is cleared before the job is cancelled, so a loop that checks the flag also
        // stops. When nothing is running, the call only resets the fields.
        isPollingResults = false
        resultsPollingJob?.cancel()
        resultsPollingJob = null
        Log.d("OnlineQuizActivity", "\uD83D\uDD04 Stopped results polling")
    }

    // Fragment transition with fade animation
    private fun showFragmentWithAnimation(fragment: androidx.fragment.app.Fragment) {
        try {
            if (isFinishing || isDestroyed) return

            supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
                )
                .replace(R.id.contentContainer, fragment)
                .commitAllowingStateLoss()

        } catch (e: Exception) {
            Log.e("OnlineQuizActivity", "Error showing fragment: ${e.message}", e)
        }
    }

    // Create empty results while loading
    private fun createEmptyResultsResponse(quiz: Quiz): QuizResultsResponse {
        // The question id matches the real question, so the first real response is recognised as
        // the same question when stored.
        return QuizResultsResponse(
            message = "Loading results...",
            data = QuizResultsData(
                students = emptyList(),
                question = QuestionResult(
                    quiz_question_id = quiz.quizQuestionId,
                    question_text = quiz.questionText,
                    question_time = "00:00:30"
                )
            )
        )
    }

    // Show final results
    internal fun showFinalResults() {
        isQuizCompleted = true
        isShowingResults = false

        // Stop any ongoing polling
        stopResultsPolling()

        // This must come before the finish post below, since it removes every pending callback on
        // the handler.
        handler.removeCallbacksAndMessages(null)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                RetrofitClient.quizApiService.markQuizCompleted(QuizStatusRequest(classroomId.toString(), subjectId.toString(), staffLessonId.toString(), chapterId.toString()))
            } catch (e: Exception) {
                Log.e("OnlineQuizActivity", "Error marking quiz completed: ${e.message}", e)
            }
            // Ends the day's quiz on the server, so students' answers are no longer taken.
            sendEndDayQuizSession()
        }
        Log.d("OnlineQuizActivity", "\uD83C\uDFC6 Showing final results/podium")

        Toast.makeText(this, "Quiz Complete! \uD83C\uDF89", Toast.LENGTH_SHORT).show()

        val aggregated = aggregatePodiumResults()
        val topList = aggregated.first
        val totalStudents = aggregated.second
        // showFragment commits synchronously, so the podium replaces whatever question or results
        // fragment was showing.
        showFragment(PodiumFragment.newInstance(topList, totalStudents))

        contentContainer?.visibility = View.VISIBLE
        startQuizButton?.visibility = View.GONE
        quizStatusText?.visibility = View.GONE
        backButton?.visibility = View.GONE
        lessonNameText?.visibility = View.GONE

        ConfettiManager.showConfetti(this)

        // Posted on the same handler, so onDestroy's removeCallbacksAndMessages drops it if the
        // activity is closed sooner.
        handler.postDelayed({
            finish()
        }, PODIUM_DISPLAY_DURATION)
    }

    // Aggregate results from all questions
    private fun aggregatePodiumResults(): Pair<List<Pair<String, Int>>, Int> {
        return try {
            val studentScores = mutableMapOf<String, Int>()

            // Count correct answers from ALL questions
            for (quizResult in quizResults) {
                val students = quizResult.data.students ?: emptyList()
                for (student in students) {
                    // Only a case-insensitive "Correct" scores; any other value still counts the
                    // student as a participant with 0 for that question.
                    val correctAnswers = if (student.result.equals("Correct", ignoreCase = true)) 1 else 0
                    // A null or blank name falls back to "Student" followed by the id, so those
                    // entries are keyed by id instead.
                    val studentName = student.student_name.takeIf { !it.isNullOrBlank() } ?: "Student ${student.student_id}"
                    studentScores[studentName] = (studentScores[studentName] ?: 0) + correctAnswers
                }
            }

            val totalParticipants = studentScores.size

            if (studentScores.isEmpty()) {
                return Pair(listOf(
                    Pair("No participants", 0),
                    Pair("Quiz ended early", 0),
                    Pair("Try again later", 0)
                ), 0)
            }

            // Handle ties properly
            val groupedByScore = studentScores.entries.groupBy { it.value }
            // The map is keyed by score in descending order, so the first entries are the highest
            // scores.
            val sortedScores = groupedByScore.toSortedMap(compareByDescending { it })

            val resultList = mutableListOf<Pair<String, Int>>()

            for ((score, studentsWithScore) in sortedScores.entries.take(3)) {
                val displayName = if (studentsWithScore.size == 1) {
                    studentsWithScore.first().key
                } else {
                    "${studentsWithScore.size} students tied"
                }
                resultList.add(Pair(displayName, score))
            }

            // Padding keeps exactly three podium rows when fewer than three distinct scores exist.
            while (resultList.size < 3) {
                resultList.add(Pair("No student", 0))
            }

            Pair(resultList.take(3), totalParticipants)

        } catch (e: Exception) {
            Log.e("OnlineQuizActivity", "Error aggregating results: ${e.message}", e)
            Pair(listOf(
                Pair("Error occurred", 0),
                Pair("Try again", 0),
                Pair("Check connection", 0)
            ), 0)
        }
    }

    /**
     * Shows the end-quiz prompt as a window overlay rather than a dialog, using
     * TYPE_APPLICATION_OVERLAY from Android O and TYPE_PHONE below it. Both types need the
     * draw-over-other-apps permission for addView to succeed. FLAG_NOT_FOCUSABLE keeps key focus
     * in the window underneath, while taps on the two buttons still reach them.
     */
    internal fun showEndQuizConfirmation() {
        // One dialog at a time
        if (endQuizDialog != null) return

        // Inflate your custom dialog layout
        val dialogView = layoutInflater.inflate(R.layout.custom_dialog, null)
        dialogView.findViewById<TextView>(R.id.dialogTitle).text = "End Quiz?"
        dialogView.findViewById<TextView>(R.id.dialogMessage).text = "Are you sure you want to end the quiz session?"

        // Create WindowManager layout params
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.CENTER
        }

        // Add view to WindowManager
        val windowManager = getSystemService(WINDOW_SERVICE) as android.view.WindowManager
        // The overlay is not tied to the activity, so each button, or onDestroy, must remove it.
        windowManager.addView(dialogView, params)
        // Kept so a second call returns early and onDestroy can remove the overlay if it is still
        // open.
        endQuizDialog = dialogView

        // Handle button clicks
        dialogView.findViewById<android.widget.Button>(R.id.btnPositive).setOnClickListener {
            windowManager.removeView(dialogView)
            endQuizDialog = null
            showFinalResults()
        }

        dialogView.findViewById<android.widget.Button>(R.id.btnNegative).setOnClickListener {
            windowManager.removeView(dialogView)
            endQuizDialog = null
        }
    }

    /**
     * It does nothing once the activity is finishing or destroyed. commitNowAllowingStateLoss runs
     * the replace before returning, so the new fragment is attached when this method ends.
     */
    private fun showFragment(fragment: androidx.fragment.app.Fragment) {
        try {
            if (isFinishing || isDestroyed) return

            supportFragmentManager.beginTransaction()
                .replace(R.id.contentContainer, fragment)
                .commitNowAllowingStateLoss()
        } catch (e: Exception) {
            Log.e("OnlineQuizActivity", "Error showing fragment: ${e.message}", e)
        }
    }

    override fun onQuizReceived(quiz: Quiz) {
        // Online quiz loads its questions from the API instead
    }

    /**
     * Both end events from the adapter lead to the same final-results path as the last question.
     */
    override fun onQuizEnded() {
        showFinalResults()
    }

    override fun onQuizSessionEnded() {
        showFinalResults()
    }

    /**
     * runOnUiThread runs the toast at once on the main thread and posts it from any other thread,
     * so this callback can arrive from any thread.
     */
    override fun onError(error: String) {
        Log.e("OnlineQuizActivity", "Quiz error: $error")
        runOnUiThread {
            Toast.makeText(this, "Quiz error: $error", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Pending handler work is dropped so no timeout or delayed finish runs on the destroyed
     * activity. Polling and the timer are cancelled, and the overlay is removed because it is not
     * part of the activity's window. The closed broadcast is sent on every destroy, whether or not
     * a quiz was started.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        questionTimer?.cancel()
        stopResultsPolling()
        endQuizDialog?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        // Notify that the online quiz was closed
        sendBroadcast(Intent("ai.zalrovo.board.ONLINE_QUIZ_CLOSED"))
        Log.d("OnlineQuizActivity", "\uD83C\uDFC1 OnlineQuizActivity destroyed - ULTRA FAST RESULTS VERSION")
    }
}
