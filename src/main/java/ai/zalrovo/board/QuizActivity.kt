/*
 * Runs one live quiz session on the board screen. Ids from the launching Intent select the lesson,
 * RetrofitClient finds its published or unpublished quiz list, and QuizAdapter then keeps a
 * server-sent-event stream open. Every stream payload is tested for end signals first. Otherwise a
 * changed timestamp makes a new Quiz for QuizQuestionFragment, and question_time "00:00:00"
 * fetches results into ResultsFragment and quizResults. The podium folds quizResults into three
 * ranks when an end signal, an end broadcast or a full answer count arrives. Steps run on the main
 * thread through one Handler and lifecycleScope, gated by isQuestionActive, isShowingResults and
 * isQuizCompleted.
 */
package ai.zalrovo.board

import ai.zalrovo.board.adapters.QuizAdapter
import ai.zalrovo.board.fragments.LoadingFragment
import ai.zalrovo.board.fragments.PodiumFragment
import ai.zalrovo.board.fragments.QrCodeFragment
import ai.zalrovo.board.fragments.QuizQuestionFragment
import ai.zalrovo.board.fragments.ResultsFragment
import ai.zalrovo.board.models.Option
import ai.zalrovo.board.models.Quiz
import ai.zalrovo.board.models.QuizCloneRequest
import ai.zalrovo.board.models.QuizPublishRequest
import ai.zalrovo.board.models.QuizResultsResponse
import ai.zalrovo.board.network.RetrofitClient
import ai.zalrovo.board.util.ConfettiManager
import ai.zalrovo.board.util.Constants

import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

/**
 * Receives QuizAdapter's callbacks through QuizEventListener. onQuizReceived, onQuizEnded,
 * onQuizSessionEnded and onError each move their view work onto the main thread with
 * runOnUiThread, so they may be called from any thread.
 */
class QuizActivity : AppCompatActivity(), QuizAdapter.QuizEventListener {

    /**
     * The five header and container views are looked up once in onCreate. If any of them is
     * missing, onCreate stops before registering the receiver or starting the quiz.
     */
    private var contentContainer: FrameLayout? = null
    private var closeButton: Button? = null
    private var quizTitle: TextView? = null
    internal var countdownText: TextView? = null
    private var statusIndicator: TextView? = null
    /**
     * A fixed palette. onCreate and applyTheme pick the dark or the light entry of each pair by
     * isDarkTheme.
     */
    private val colorBgDeep = 0xFF1A1915.toInt()
    private val colorBgPage = 0xFFF5F4EF.toInt()
    private val colorDarkSurface2 = 0xFF302E27.toInt()
    private val colorBgElev = 0xFFFAF9F5.toInt()
    private val colorInkDefault = 0xFF1A1915.toInt()
    private val colorInkInvert = 0xFFF5F4EF.toInt()
    private val colorInkMuted = 0xFF6B6B6B.toInt()
    private val colorInkFaint = 0xFFA8A496.toInt()
    private val colorDarkOutline = 0xFF4A4740.toInt()
    private val colorHairline = 0xFFE8E7E2.toInt()
    /**
     * Read from the "FloatingWidgetPrefs" shared preferences in onCreate, with dark as the default
     * when the key is absent.
     */
    private var isDarkTheme = true

    /**
     * Every delayed UI step is posted on this one main-thread Handler: the first-question hold,
     * the options reveal, the results and no-results holds, the podium retry, the auto-finish and
     * the countdown ticks. So removeCallbacksAndMessages(null) in resetQuizState, the podium
     * methods and onDestroy drops all of them at once.
     */
    internal val handler = Handler(Looper.getMainLooper())
    internal val quizAdapter = QuizAdapter()
    /**
     * Taken from quiz_id of each new question. showQuizResults needs it non-null to fetch that
     * question's results.
     */
    internal var currentQuizId: Int? = null
    private var questionStartTime: Long = 0
    private var currentQuiz: Quiz? = null
    /**
     * Counts distinct quiz_question_ids seen on either the broadcast or the stream path.
     * convertToUIQuiz shows it, raised to at least 1, as the question number.
     */
    private var questionsReceived = 0
    /**
     * Raised once per results trigger, including triggers that end with no results.
     * checkQuizCompletion compares it with totalQuestionsInSession.
     */
    internal var questionsAnswered = 0
    private var totalQuestions: Int = 0

    /**
     * The first question is held for FIRST_QUESTION_DELAY. pendingFirstQuiz keeps it until the
     * posted runnable shows it, and firstQuestionDisplayed makes sure that runnable shows it at
     * most once.
     */
    private var firstQuestionReceived = false
    private var firstQuestionDisplayed = false
    private var pendingFirstQuiz: Quiz? = null

    /**
     * Once true, onQuizReceived ignores new questions and both polling loops end. Only
     * resetQuizState sets it back to false.
     */
    internal var isQuizCompleted = false
    private val receivedQuizzes = mutableListOf<Quiz>()
    /**
     * One entry per successful results fetch, in arrival order. aggregatePodiumResultsWithCount
     * sums correct answers across all entries.
     */
    internal val quizResults = mutableListOf<QuizResultsResponse>()
    /**
     * A stream payload counts as a new question only when its timestamp differs from this value.
     * Repeats of the same question's payload with the same timestamp therefore fall through
     * without action.
     */
    private var lastProcessedTimestamp: String? = null
    /**
     * Raised once per showPodium call and only logged in onDestroy.
     */
    private var totalQuizSessions = 0

    /**
     * One entry in availableChapters. copy() is used to change lessonName or isCompleted because
     * the properties are vals.
     */
    data class ChapterInfo(
        val chapterId: Int,
        val chapterName: String,
        val lessonId: Int,
        val lessonName: String = "",
        val isCompleted: Boolean = false
    )

    /**
     * Values read from the Intent in onCreate, with these defaults when an extra is absent.
     * startCurrentChapterQuiz copies them into the working ids below.
     */
    private var baseStaffLessonId = 15843
    private var baseClassroomId   = 1442
    private var baseStaffId       = 1165
    private var baseSubjectId     = 112
    private var baseSubjectSubId  = 55
    private var baseClassroomStd  = 9

    /**
     * Holds the single entry built by initializeChapterCycling. currentChapterIndex selects the
     * entry whose ids and title are in use.
     */
    private val availableChapters: MutableList<ChapterInfo> = mutableListOf()
    private var currentChapterIndex = 0

    /**
     * Working ids sent with every API call, stream request and QrCodeFragment.
     * startCurrentChapterQuiz sets them from the base values before any request starts.
     */
    internal var staffLessonId: Int = 15843
    internal var classroomId: Int   = 1442
    internal var staffId: Int       = 1165
    internal var subjectId: Int     = 112
    internal var subjectSubId: Int  = 55
    internal var chapterId: Int     = 1
    private var classroomStd: Int   = 9

    /**
     * isQuestionActive is true from the options reveal or a new stream question until the results
     * trigger. isShowingResults covers the results or no-results hold that follows.
     * checkQuizCompletion needs both to be false.
     */
    internal var isShowingResults = false
    internal var isQuestionActive = false
    /**
     * Kept so onDestroy can remove a countdown that is still ticking.
     */
    private var countdownRunnable: Runnable? = null
    private var currentQuestionFragment: QuizQuestionFragment? = null
    /**
     * One Job shared by startFastResultsCheck and startStatusPolling. Each cancels the previous
     * loop before assigning, so at most one polling loop runs at a time.
     */
    private var resultsCheckTimer: Job? = null
    /**
     * The reconnecting stream loop started by startSSEQuizStream. It is cancelled by stopSSE,
     * resetQuizState, both podium methods and onDestroy.
     */
    private var sseJob: Job? = null
    private var questionTimer: Job? = null

    /**
     * Set from each new question's question_time before convertToUIQuiz reads it. The default
     * parses to 30 seconds.
     */
    private var currentQuestionTime: String = "00:00:30"
    /**
     * Kept so cancelPodiumDismiss can remove the pending auto-finish.
     */
    private var podiumDismissRunnable: Runnable? = null

    /**
     * Display counters taken from the shown Quiz. totalQuestionsInSession is also overwritten by
     * total_questions from the server and by the size of the quiz lists.
     */
    private var currentQuestionNumber = 0
    private var totalQuestionsInSession = 0
    /**
     * Shared by the broadcast and stream paths. A quiz_question_id seen on either path is not
     * counted twice.
     */
    private val processedQuestionIds: MutableSet<Int> = mutableSetOf()
    private var currentLessonName = ""
    private var currentQuizTitle = ""

    private companion object {
        /**
         * Milliseconds the first question waits behind the "START QUIZ" status before it is shown.
         */
        const val FIRST_QUESTION_DELAY = 3000L
        const val OPTIONS_DISPLAY_DURATION = 25000L
        /**
         * Milliseconds the results screen stays before the status returns to waiting and
         * completion polling starts.
         */
        const val RESULTS_DISPLAY_DURATION = 19_000L
        const val QUESTION_HOLD_DURATION = 2500L
        const val TIMESTAMP_THRESHOLD_MINUTES = 2
        /**
         * The question_time value the stream sends to mean that the active question is over and
         * its results should be shown.
         */
        const val RESULTS_QUESTION_TIME = "00:00:00"
        /**
         * Delay in milliseconds before the podium finishes the activity on its own.
         * cancelPodiumDismiss removes it.
         */
        const val PODIUM_DISPLAY_DURATION = 90_000_000L
    }

    private var hasShownOptions = false

    private var lastQuestionTime = ""

    /**
     * The read timeout of 0 disables read timeouts, so a long-lived stream is not dropped while it
     * waits between events. In this class only its dispatcher is used, cancelled in stopSSE and
     * onDestroy.
     */
    internal val sseClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * A dynamically registered receiver, so onReceive runs on the main thread and may touch views
     * directly.
     */
    private val quizDataReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "ai.zalrovo.board.QUIZ_DATA_RECEIVED" -> {
                    val quizJsonData = intent.getStringExtra("quiz_data")
                    // A data broadcast without the "quiz_data" extra is ignored.
                    if (quizJsonData != null) {
                        handleReceivedQuizData(quizJsonData)
                    }
                }
                "ai.zalrovo.board.QUIZ_ENDED", "ai.zalrovo.board.QUIZ_FORCE_END" -> {
                    // The flags are cleared before the podium, so the polling loops and
                    // checkQuizCompletion stop acting on the finished session.
                    isQuestionActive = false
                    isShowingResults = false
                    isQuizCompleted  = true
                    showPodiumForced()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The whole setup sits in one try block. Any exception only logs and shows a toast, which
        // leaves the activity open with no stream running.
        try {
            setContentView(R.layout.activity_quiz)

            val prefs = getSharedPreferences("FloatingWidgetPrefs",
                android.content.Context.MODE_PRIVATE)
            isDarkTheme = prefs.getBoolean("isDarkTheme", true)
            val bgColor = if (isDarkTheme) colorBgDeep else colorBgPage
            window.decorView.setBackgroundColor(bgColor)
            // The status and navigation bars use the same background as the window, so the screen
            // reads as one surface.
            window.statusBarColor = bgColor
            window.navigationBarColor = bgColor

            contentContainer = findViewById(R.id.contentContainer)
            closeButton = findViewById(R.id.closeButton)
            quizTitle = findViewById(R.id.quizTitle)
            countdownText = findViewById(R.id.countdownText)
            statusIndicator = findViewById(R.id.statusIndicator)

            // applyTheme uses null-safe calls, so it can run before the check below without
            // throwing on a missing view.
            applyTheme()

            if (contentContainer == null || closeButton == null || quizTitle == null ||
                countdownText == null || statusIndicator == null) {
                Log.e("QuizActivity", "One or more UI elements not found in activity_quiz layout")
                Toast.makeText(this, "UI initialization error", Toast.LENGTH_LONG).show()
                // Returning here skips receiver registration. onDestroy's unregisterReceiver is
                // wrapped in try for that reason.
                return
            }

            val filter = IntentFilter().apply {
                addAction("ai.zalrovo.board.QUIZ_DATA_RECEIVED")
                addAction("ai.zalrovo.board.QUIZ_ENDED")
                addAction("ai.zalrovo.board.QUIZ_FORCE_END")
            }
            // From API 33 the export flag can be passed. RECEIVER_NOT_EXPORTED keeps broadcasts
            // from other apps out of this receiver.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(quizDataReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(quizDataReceiver, filter)
            }

            // The listener is set before any stream starts, so no adapter callback can arrive
            // without a listener.
            quizAdapter.setEventListener(this)

            // Stopping the stream first means no payload is handled while the activity finishes.
            // onDestroy does the rest of the cleanup.
            closeButton?.setOnClickListener {
                stopSSE()
                finish()
            }

            baseStaffLessonId = intent.getIntExtra("staffLessonId", 15843)
            baseClassroomId   = intent.getIntExtra("classroomId", 1442)
            baseStaffId       = intent.getIntExtra("staffId", 1165)
            baseSubjectId     = intent.getIntExtra("subjectId", 112)
            baseSubjectSubId  = intent.getIntExtra("subjectSubId", 55)
            baseClassroomStd  = intent.getIntExtra("classroomStd", 9)
            totalQuestions    = intent.getIntExtra("totalQuestions", 0)

            // chapterId goes straight into the working field, because initializeChapterCycling
            // reads it from there.
            chapterId = intent.getIntExtra("chapterId", 1)

            Log.d("QuizActivity", "🚀 QUIZ INITIALIZED with params - staffLessonId: $baseStaffLessonId, classroomId: $baseClassroomId, chapterId: $chapterId")

            // Only these three ids are checked. A zero subject, sub-subject or chapter id still
            // passes.
            if (baseStaffLessonId == 0 || baseClassroomId == 0 || baseStaffId == 0) {
                Log.e("QuizActivity", "Invalid parameters: staffLessonId=$baseStaffLessonId, classroomId=$baseClassroomId, staffId=$baseStaffId")
                Toast.makeText(this, "Missing required parameters", Toast.LENGTH_LONG).show()
                return
            }

            // This order is required: setupUI reads availableChapters for the title, and
            // startCurrentChapterQuiz reads the entry at currentChapterIndex.
            initializeChapterCycling()
            setupUI()

            startCurrentChapterQuiz()

        } catch (e: Exception) {
            Log.e("QuizActivity", "Error in onCreate: ${e.message}", e)
            Toast.makeText(this, "Error initializing quiz: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Colours the root, the header, the title and the close button for the current theme. A
     * missing root or header view is skipped because findViewById is typed nullable here.
     */
    private fun applyTheme() {
        findViewById<RelativeLayout?>(R.id.quizActivityRoot)
            ?.setBackgroundColor(if (isDarkTheme) colorBgDeep else colorBgPage)
        findViewById<LinearLayout?>(R.id.headerSection)
            ?.setBackgroundColor(if (isDarkTheme) colorDarkSurface2 else colorBgElev)
        quizTitle?.setTextColor(if (isDarkTheme) colorInkInvert else colorInkDefault)
        closeButton?.setTextColor(if (isDarkTheme) colorInkInvert else colorInkDefault)
    }

    /**
     * Builds the one ChapterInfo from chapterId and baseStaffLessonId and points the index at it.
     * After this, startCurrentChapterQuiz always finds an entry at index 0.
     */
    private fun initializeChapterCycling() {
        Log.d("QuizActivity", "🔄 Initializing single chapter")
        availableChapters.clear()
        val singleChapter = ChapterInfo(
            chapterId = chapterId,
            chapterName = "Chapter $chapterId",
            lessonId = baseStaffLessonId,
            lessonName = "",
            isCompleted = false
        )
        availableChapters.add(singleChapter)
        currentChapterIndex = 0
        Log.d("QuizActivity", "📚 Initialized single chapter: ${singleChapter.chapterName} (ID: ${singleChapter.chapterId})")
    }

    /**
     * Fills currentLessonName from the first list entry's quiz.quiz_title. It falls back to "Pop
     * Quiz" when the published list is empty or fails, when no title is found, or when any call
     * throws.
     */
    internal suspend fun loadLessonName() {
        try {
            var lessonQuizTitle: String? = null

            val publishedListResponse = RetrofitClient.quizApiService.getPublishedQuiz(
                staffLessonId, classroomId, staffId, subjectId, subjectSubId, chapterId
            )

            // body() is read twice. The null-or-empty check must pass before the !! on the next
            // line.
            if (publishedListResponse.isSuccessful && !publishedListResponse.body().isNullOrEmpty()) {
                val publishedList = publishedListResponse.body()!!
                // Every step uses as?, so an entry of an unexpected shape yields a null title
                // instead of throwing.
                val firstQuiz = publishedList.firstOrNull() as? Map<*, *>
                val quizObj = firstQuiz?.get("quiz") as? Map<*, *>
                lessonQuizTitle = quizObj?.get("quiz_title") as? String
                Log.d("QuizActivity", "loadLessonName: Found published quiz, title=$lessonQuizTitle")

                // A title from the unpublished list replaces the published one when that list is non-empty
                val unpublishedListResponse = RetrofitClient.quizApiService.getUnpublishedQuiz(
                    staffLessonId, classroomId, staffId, subjectId, subjectSubId, chapterId
                )

                if (unpublishedListResponse.isSuccessful && !unpublishedListResponse.body().isNullOrEmpty()) {
                    val unpublishedList = unpublishedListResponse.body()!!
                    val firstUnpublished = unpublishedList.firstOrNull() as? Map<*, *>
                    val unpublishedQuizObj = firstUnpublished?.get("quiz") as? Map<*, *>
                    lessonQuizTitle = unpublishedQuizObj?.get("quiz_title") as? String
                    Log.d("QuizActivity", "loadLessonName: Found unpublished quiz, title=$lessonQuizTitle")
                }
            }

            // For a title such as "Algebra Basics (Lesson 3)", extractLessonNameFromTitle gives
            // "Algebra Basics".
            currentLessonName = if (lessonQuizTitle != null) {
                extractLessonNameFromTitle(lessonQuizTitle)
            } else "Pop Quiz"

        } catch (e: Exception) {
            Log.e("QuizActivity", "loadLessonName: Error loading lesson name: ${e.message}", e)
            currentLessonName = "Pop Quiz"
        }
    }

    private fun startCurrentChapterQuiz() {
        try {
            // With one chapter at index 0 this only triggers if the list is empty, in which case
            // the activity finishes.
            if (currentChapterIndex >= availableChapters.size) {
                Log.d("QuizActivity", "🎉 No more chapters to process")
                finish()
                return
            }

            val currentChapter = availableChapters[currentChapterIndex]
            staffLessonId = currentChapter.lessonId
            classroomId   = baseClassroomId
            staffId       = baseStaffId
            subjectId     = baseSubjectId
            subjectSubId  = baseSubjectSubId
            chapterId     = currentChapter.chapterId
            classroomStd  = baseClassroomStd

            // The reset must come before the launch below, because it clears currentLessonName,
            // which loadLessonName is about to fill, and cancels old jobs and posted callbacks.
            resetQuizState()

            Log.d("QuizActivity", "🚀 STARTING QUIZ FOR ${currentChapter.chapterName}")
            Log.d("QuizActivity", "   Chapter ID: $chapterId, Lesson ID: $staffLessonId")

            // The lesson name is fetched on IO first, then the title and the quiz flow start on
            // Main, so the first title already carries the lesson name when one was found.
            lifecycleScope.launch(Dispatchers.IO) {
                loadLessonName()
                withContext(Dispatchers.Main) {
                    updateQuizTitleWithChapter(currentChapter)
                    startDynamicQuizFlow()
                }
            }

        } catch (e: Exception) {
            Log.e("QuizActivity", "Error starting chapter quiz: ${e.message}", e)
            updateStatus("Error starting quiz: ${e.message}", Color.parseColor("#F44336"))
            Toast.makeText(this, "Error starting quiz. Please try again.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns every counter, flag and set to its starting value. It also cancels the jobs and
     * every posted Handler callback, so a first-question hold, options reveal or results hold from
     * an earlier run cannot fire into the new session.
     */
    private fun resetQuizState() {
        try {
            receivedQuizzes.clear()
            quizResults.clear()
            isQuizCompleted   = false
            lastProcessedTimestamp = null
            isShowingResults  = false
            currentQuiz         = null
            lastQuestionTime    = ""
            hasShownOptions     = false
            questionStartTime   = 0
            isQuestionActive    = false
            currentQuizId       = null
            currentQuestionNumber   = 0
            totalQuestionsInSession = 0
            questionsAnswered       = 0
            questionsReceived       = 0
            processedQuestionIds.clear()
            currentLessonName   = ""
            currentQuizTitle    = ""
            firstQuestionReceived   = false
            firstQuestionDisplayed  = false
            pendingFirstQuiz        = null
            sseJob?.cancel()
            questionTimer?.cancel()
            resultsCheckTimer?.cancel()
            handler.removeCallbacksAndMessages(null)
            Log.d("QuizActivity", "🔄 Quiz state reset for new chapter")
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error resetting quiz state: ${e.message}", e)
        }
    }

    private fun applyTitleLines() {
        // A smallest width under 600dp is treated as a phone. The title may then wrap to two
        // lines; wider screens keep it on one line. Both cases are cut off with an ellipsis at the
        // end.
        val isPhone = resources.configuration.smallestScreenWidthDp < 600
        quizTitle?.isSingleLine = !isPhone
        quizTitle?.maxLines = if (isPhone) 2 else 1
        quizTitle?.ellipsize = TextUtils.TruncateAt.END
    }

    internal fun updateQuizTitleWithChapter(chapter: ChapterInfo) {
        try {
            // With lesson name "Fractions" and chapterId 4 the header reads "Quiz Session -
            // Fractions (Lesson 4)". With a blank name it reads "Quiz Session - Chapter 4".
            val title = if (currentLessonName.isNotBlank()) {
                "Quiz Session - $currentLessonName (Lesson ${chapter.chapterId})"
            } else {
                "Quiz Session - Chapter ${chapter.chapterId}"
            }
            quizTitle?.text = title
            applyTitleLines()
            Log.d("QuizActivity", "📝 Updated QR code screen title: $title")
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error updating title: ${e.message}", e)
            quizTitle?.text = "Quiz Session - Chapter ${chapter.chapterId}"
        }
    }

    private fun updateQuizTitleWithLessonAndQuestion(lessonName: String, chapterNumber: Int, questionNum: Int) {
        try {
            currentLessonName = lessonName
            // coerceAtLeast(1) makes question number 0 display as "Question 1".
            val qNumDisplay = questionNum.coerceAtLeast(1)
            val title = if (qNumDisplay > 0) {
                "Question $qNumDisplay - $lessonName (Chapter $chapterNumber)"
            } else {
                "$lessonName (Chapter $chapterNumber)"
            }
            quizTitle?.text = title
            applyTitleLines()
            // ChapterInfo is immutable, so the entry is replaced by a copy carrying the lesson
            // name. An out-of-range index throws and is only logged by the catch.
            availableChapters[currentChapterIndex] = availableChapters[currentChapterIndex].copy(lessonName = lessonName)
            Log.d("QuizActivity", "📝 Updated title with question number: $title")
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error updating lesson name with question: ${e.message}", e)
        }
    }

    private fun updateQuestionProgressStatus() {
        try {
            // The status line is blanked only once both a question number and a session total are
            // known. Otherwise it is left as it was.
            if (currentQuestionNumber > 0 && totalQuestionsInSession > 0) {
                statusIndicator?.text = ""
                statusIndicator?.setTextColor(Color.parseColor("#E3F2FD"))
                Log.d("QuizActivity", "📊 Status updated")
            }
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error updating question progress status: ${e.message}", e)
        }
    }

    /**
     * Debug dump of the counters and flags. It is logged for new and duplicate broadcast questions
     * and when a question is displayed.
     */
    private fun logQuestionState(context: String) {
        Log.d("QuizActivity", "🔍 [$context] Question State:")
        Log.d("QuizActivity", "   questionsReceived = $questionsReceived")
        Log.d("QuizActivity", "   currentQuestionNumber = $currentQuestionNumber")
        Log.d("QuizActivity", "   totalQuestionsInSession = $totalQuestionsInSession")
        Log.d("QuizActivity", "   questionsAnswered = $questionsAnswered")
        Log.d("QuizActivity", "   processedQuestionIds = $processedQuestionIds")
        Log.d("QuizActivity", "   isQuestionActive = $isQuestionActive")
        Log.d("QuizActivity", "   currentQuizId = $currentQuizId")
        Log.d("QuizActivity", "   firstQuestionDisplayed = $firstQuestionDisplayed")
        Log.d("QuizActivity", "   firstQuestionReceived = $firstQuestionReceived")
    }

    /**
     * Handles JSON delivered by broadcast rather than by the stream. It checks for an end, skips a
     * question id already seen, counts a new one and takes total_questions from the payload.
     */
    internal fun handleReceivedQuizData(quizJsonData: String) {
        try {
            Log.d("QuizActivity", "📨 FULL Received quiz data from broadcast: $quizJsonData")

            // This first parse only logs the keys. If the JSON is invalid, the failure is logged
            // and the second parse below throws into the outer catch.
            try {
                val json = JSONObject(quizJsonData)
                Log.d("QuizActivity", "📨 JSON keys: ${json.keys().asSequence().toList().joinToString(", ")}")
            } catch (e: Exception) {
                Log.w("QuizActivity", "Could not parse JSON keys: ${e.message}")
            }

            if (isEndQuizSignal(quizJsonData)) {
                Log.d("QuizActivity", "🏁 END SIGNAL DETECTED in received data")
                isQuestionActive    = false
                isShowingResults    = false
                isQuizCompleted     = true
                showPodiumForced()
                return
            }

            val json        = JSONObject(quizJsonData)
            val quizObj     = json.optJSONObject("quiz")
            val optionsArr  = json.optJSONArray("options")

            // A payload without a quiz object, or with a missing or empty options array, is
            // treated like an end signal.
            if (quizObj == null || optionsArr == null || optionsArr.length() == 0) {
                Log.d("QuizActivity", "🏁 NULL quiz/options - treating as end signal")
                isQuestionActive    = false
                isShowingResults    = false
                isQuizCompleted     = true
                showPodiumForced()
                return
            }

            // getInt throws when quiz_question_id is missing or not numeric, which the outer catch
            // reports as a processing error.
            val quizQuestionId = quizObj.getInt("quiz_question_id")
            if (processedQuestionIds.contains(quizQuestionId)) {
                Log.d("QuizActivity", "🔄 Already processed question ID=$quizQuestionId - Skipping to avoid state overwrite")
                logQuestionState("Duplicate question from broadcast")
                return
            }

            processedQuestionIds.add(quizQuestionId)
            questionsReceived++
            Log.d("QuizActivity", "📝 NEW question detected: ID=$quizQuestionId, Number=$questionsReceived")
            logQuestionState("After NEW question from broadcast")

            val questionText    = quizObj.getString("question_text")
            val questionTime    = quizObj.getString("question_time")
            // optInt falls back to the current total, so a payload without total_questions keeps
            // the count already known.
            val backendTotalQs  = json.optInt("total_questions", totalQuestionsInSession)

            totalQuestions = backendTotalQs
            totalQuestionsInSession = backendTotalQs

        } catch (e: Exception) {
            Log.e("QuizActivity", "Error parsing quiz data: ${e.message}", e)
            updateStatus("Error processing quiz data", Color.parseColor("#F44336"))
            Toast.makeText(this, "Error processing quiz data", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Strips a trailing bracket part, else anything from "Lesson" on. "Physics Waves (Chapter 2)"
     * gives "Physics Waves", "Optics Lesson 5" gives "Optics", and "Lesson 2" gives "".
     * updateQuizTitleWithChapter then falls back to its chapter-only form because the name is
     * blank.
     */
    private fun extractLessonNameFromTitle(fullTitle: String): String {
        return try {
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
            Log.e("QuizActivity", "Error extracting lesson name: ${e.message}", e)
            fullTitle
        }
    }

    // Checks raw keywords first, then known JSON end flags
    private fun isEndQuizSignal(jsonData: String): Boolean {
        // The keyword scan runs on the raw text before any parsing. A string that is not valid
        // JSON can still count as an end when it contains a keyword; otherwise the parse below
        // throws and the catch returns false.
        return try {
            // The question's and options' own texts are left out of the keyword scan, so a
            // question that mentions, say, "quiz end" is not taken for an end signal.
            val raw = jsonData.replace(Regex("\"(question_text|question_option_text)\":\\s*\"(\\\\.|[^\"\\\\])*\""), "")
            // These are case-sensitive substring tests. "quiz end" also matches text containing
            // "quiz ended". The compact forms such as "quiz_ended":1 match the space-free output
            // that JSONObject.toString gives for the stream path.
            if (raw.contains("\"event\":\"quiz_ended\"") ||
                raw.contains("\"quiz_ended\":1") ||
                raw.contains("\"quiz_end\":true") ||
                raw.contains("ended by instructor") ||
                raw.contains("session ended") ||
                raw.contains("quiz completed") ||
                raw.contains("instructor_ended") ||
                raw.contains("manual_end") ||
                raw.contains("quiz end") ||
                raw.contains("session terminated") ||
                raw.contains("quiz finalized") ||
                raw.contains("end quiz") ||
                raw.contains("force end") ||
                raw.contains("no more questions") ||
                raw.contains("quiz finished")) {
                Log.d("QuizActivity", "🏁 End detected via explicit keyword in raw data: $jsonData")
                return true
            }

            val json = JSONObject(jsonData)
            if (json.has("event") && json.getString("event") == "quiz_ended") {
                Log.d("QuizActivity", "🏁 End detected via 'quiz_ended' event")
                return true
            }

            // An end is read from the message only when success is true. Each word is matched
            // case-insensitively anywhere in the message, so "Quiz Completed" counts.
            if (json.has("success") && json.getBoolean("success")) {
                val message = json.optString("message", "")
                if (message.contains("ended", true) ||
                    message.contains("completed", true) ||
                    message.contains("finished", true) ||
                    message.contains("terminated", true) ||
                    message.contains("finalized", true)) {
                    Log.d("QuizActivity", "🏁 End detected via success message: $message")
                    return true
                }
            }

            // Three explicit flags: status equal to "ended" in any case, quiz_ended equal to 1, or
            // quiz_end true.
            if ((json.has("status") && json.getString("status").equals("ended", true)) ||
                (json.has("quiz_ended") && json.getInt("quiz_ended") == 1) ||
                (json.has("quiz_end") && json.getBoolean("quiz_end"))) {
                Log.d("QuizActivity", "🏁 End detected via explicit JSON flag")
                return true
            }

            // Any action containing "end" in any case counts, for example "END_SESSION" or
            // "quiz_end".
            if (json.has("action") && json.getString("action").contains("end", true)) {
                Log.d("QuizActivity", "🏁 End detected via explicit JSON flag")
                return true
            }

            if (json.has("state") && json.getString("state").contains("finished", true)) {
                Log.d("QuizActivity", "🏁 End detected via explicit JSON flag")
                return true
            }

            if (json.has("is_ended") && json.getBoolean("is_ended")) {
                Log.d("QuizActivity", "🏁 End detected via explicit JSON flag")
                return true
            }

            Log.d("QuizActivity", "ℹ️ Not an end signal. Received data: $jsonData")
            false
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error checking end signal: ${e.message}, Data: $jsonData", e)
            false
        }
    }

    /**
     * Turns a stream payload into one JSON text so the stream and the broadcast path share
     * isEndQuizSignal. On failure it returns "{}", which has no keys and no keywords and so never
     * reads as an end.
     */
    private fun mapToJsonString(map: Map<String, Any?>): String {
        return try {
            val json = JSONObject()
            map.forEach { (k, v) -> json.put(k, toJson(v)) }
            json.toString()
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error converting map to JSON: ${e.message}", e)
            "{}"
        }
    }

    /**
     * Converts nested maps to JSONObject and lists to JSONArray recursively. Other values pass
     * through unchanged. A non-String map key throws ClassCastException, which mapToJsonString
     * catches. A null map value drops that key, because JSONObject.put with null removes the name.
     */
    private fun toJson(value: Any?): Any? {
        return when (value) {
            is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k as String, toJson(v)) } }
            is List<*>   -> JSONArray().apply { value.forEach { put(toJson(it)) } }
            else         -> value
        }
    }

    private fun hideQrCode() {
        Log.d("QuizActivity", "Hiding QR code, showing quiz question")
        // Only the status line changes. The fragment shown stays as it is.
        updateStatus("Question Received!", Color.parseColor("#4CAF50"))
    }

    private fun displayQuestion(quiz: Quiz) {
        try {
            currentQuestionNumber   = quiz.questionNumber
            totalQuestionsInSession = quiz.totalQuestions
            Log.d("QuizActivity", "📺 Displaying Question $currentQuestionNumber/$totalQuestionsInSession: ${quiz.questionText}")
            logQuestionState("Displaying question")

            // The first question in a session waits FIRST_QUESTION_DELAY behind a "START QUIZ"
            // status. Later questions go straight to displayQuestionNow.
            if (!firstQuestionReceived) {
                Log.d("QuizActivity", "📺 FIRST question received - will display after short delay")
                firstQuestionReceived = true
                pendingFirstQuiz = quiz
                updateStatus("START QUIZ", Color.parseColor("#4CAF50"))
                handler.postDelayed({
                    pendingFirstQuiz?.let { firstQuiz ->
                        if (!firstQuestionDisplayed) {
                            Log.d("QuizActivity", "📺 Displaying FIRST question now")
                            firstQuestionDisplayed = true
                            displayQuestionNow(firstQuiz)
                            pendingFirstQuiz = null
                        }
                    }
                }, FIRST_QUESTION_DELAY)
            } else {
                Log.d("QuizActivity", "📺 Displaying subsequent question immediately")
                displayQuestionNow(quiz)
            }
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error displaying question: ${e.message}", e)
            updateStatus("Error displaying question", Color.parseColor("#F44336"))
            Toast.makeText(this, "Error displaying question", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows the question fragment first and reveals its options after a short delay. The reveal
     * marks the question active and starts the per-second completion check.
     */
    private fun displayQuestionNow(quiz: Quiz) {
        try {
            Log.d("QuizActivity", "📺 Displaying question NOW: Question ${quiz.questionNumber} (ID: ${quiz.quizQuestionId})")
            currentQuestionNumber   = quiz.questionNumber
            totalQuestionsInSession = quiz.totalQuestions
            val currentChapter = availableChapters.getOrNull(currentChapterIndex)
            updateQuizTitleWithLessonAndQuestion(currentLessonName, currentChapter?.chapterId ?: chapterId, currentQuestionNumber)

            val fragment = QuizQuestionFragment.newInstance(quiz)
            currentQuestionFragment = fragment
            showFragment(fragment)

            // firstQuestionDisplayed is set before the first question gets here, so after the 3 s
            // hold its options follow 1 s later, at 4 s. The 2 s delay applies only to a question
            // shown while the first one's hold is still pending.
            val showOptionsDelay = if (firstQuestionDisplayed) 1000L else 2000L
            handler.postDelayed({
                // Any polling loop left from the previous results screen is cancelled before the
                // question becomes active, so it cannot complete the session mid-question.
                resultsCheckTimer?.cancel()
                isShowingResults = false
                isQuestionActive = true
                fragment.showOptions()
                updateStatus("Question $currentQuestionNumber", Color.parseColor("#2196F3"))
                startFastResultsCheck()
            }, showOptionsDelay)

        } catch (e: Exception) {
            Log.e("QuizActivity", "Error displaying question now: ${e.message}", e)
            updateStatus("Error displaying question", Color.parseColor("#F44336"))
            Toast.makeText(this, "Error displaying question", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupUI() {
        try {
            val currentChapter = availableChapters.getOrNull(currentChapterIndex)
            // Same title rules as updateQuizTitleWithChapter, with chapter 1 used when the list
            // has no entry at the current index.
            val title = if (currentLessonName.isNotBlank()) {
                "Quiz Session - $currentLessonName (Lesson ${currentChapter?.chapterId ?: 1})"
            } else {
                "Quiz Session - Chapter ${currentChapter?.chapterId ?: 1}"
            }
            quizTitle?.text = title
            applyTitleLines()
            statusIndicator?.text = "Initializing quiz..."
            statusIndicator?.setTextColor(Color.parseColor("#AAAAAA"))
            statusIndicator?.let {
                // Pulses the status text between half and full opacity every second, reversing
                // each time. The animator is not stored.
                val animator = ObjectAnimator.ofFloat(it, "alpha", 0.5f, 1f).apply {
                    duration = 1000
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.REVERSE
                }
                animator.start()
            }
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error setting up UI: ${e.message}", e)
            Toast.makeText(this, "Error setting up UI", Toast.LENGTH_SHORT).show()
        }
    }

    internal fun startDynamicQuizFlow() {
        // The flow can be reached after the IO lookup in startCurrentChapterQuiz returns, by which
        // time the activity may already be closing.
        if (isFinishing || isDestroyed) {
            Log.w("QuizActivity", "Activity is finishing or destroyed, skipping quiz flow")
            return
        }
        try {
            // Only used in the log line below.
            val currentTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

            Log.d("QuizActivity", "Starting dynamic quiz flow for Chapter $chapterId at $currentTime IST")

            updateStatus("Checking quiz status...", Color.parseColor("#2196F3"))
            showFragment(LoadingFragment.newInstance("Checking quiz status..."))

            // lifecycleScope runs on the main thread and is cancelled with the activity, so the
            // flow stops when the activity is destroyed.
            lifecycleScope.launch {
                runDynamicQuizFlow()
            }

        } catch (e: Exception) {
            Log.e("QuizActivity", "Error starting quiz flow: ${e.message}", e)
            runOnUiThread {
                updateStatus("Error starting quiz flow", Color.parseColor("#F44336"))
                Toast.makeText(this, "Error starting quiz. Please try again.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The QR screen and status are set before any suspension point and without a dispatcher
     * switch, so this must start on the main thread. Later UI updates switch with
     * withContext(Main). A published list starts the stream at once, an unpublished list is
     * published first, and neither leaves a "No quiz available" status.
     */
    internal suspend fun proceedWithQuizFlow() {
        try {
            showFragment(QrCodeFragment.newInstance(staffLessonId, classroomId, staffId, subjectId, subjectSubId, chapterId, Constants.INSTITUTE_DATA.institute_academic_year_id))
            updateStatus("Scan QR code to join", Color.parseColor("#2196F3"))

            val publishedResponse = RetrofitClient.quizApiService.getPublishedQuiz(
                staffLessonId, classroomId, staffId, subjectId, subjectSubId, chapterId
            )

            if (publishedResponse.isSuccessful && !publishedResponse.body().isNullOrEmpty()) {
                val quizzesList = publishedResponse.body()!!
                // Each list entry counts as one question. For example, a published list of 5
                // entries sets both totals to 5.
                totalQuestions = quizzesList.size
                totalQuestionsInSession = quizzesList.size
                Log.d("QuizActivity", "📋 Found published quiz for Chapter $chapterId, total questions: $totalQuestions")
                withContext(Dispatchers.Main) {
                    startSSEQuizStream()
                }
                return
            }

            val unpublishedResponse = RetrofitClient.quizApiService.getUnpublishedQuiz(
                staffLessonId, classroomId, staffId, subjectId, subjectSubId, chapterId
            )

            if (unpublishedResponse.isSuccessful && !unpublishedResponse.body().isNullOrEmpty()) {
                val quizzesList = unpublishedResponse.body()!!
                totalQuestions = quizzesList.size
                totalQuestionsInSession = quizzesList.size
                Log.d("QuizActivity", "📋 Found unpublished quiz for Chapter $chapterId (total: $totalQuestions), publishing...")
                withContext(Dispatchers.Main) {
                    updateStatus("Publishing quiz...", Color.parseColor("#FF9800"))
                }
                publishQuizzes()
                return
            }

            withContext(Dispatchers.Main) {
                updateStatus("No quiz available for Chapter $chapterId", Color.parseColor("#FF9800"))
            }

        } catch (e: Exception) {
            Log.e("QuizActivity", "Error in quiz flow: ${e.message}", e)
            withContext(Dispatchers.Main) {
                updateStatus("Error: ${e.message}", Color.parseColor("#F44336"))
                Toast.makeText(this@QuizActivity, "Error starting quiz. Please try again.", Toast.LENGTH_LONG).show()
            }
        }
    }

    internal suspend fun publishQuizzes() {
        try {
            // The date is formatted in the Asia/Kolkata time zone whatever the device zone is, as
            // yyyy-MM-dd, and sent with the publish request.
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply {
                timeZone = TimeZone.getTimeZone("Asia/Kolkata")
            }
            val todayDate = formatter.format(Date())
            val response = RetrofitClient.quizApiService.publishLessonQuizAll(
                QuizPublishRequest(staffLessonId, staffId, classroomId, subjectId, subjectSubId, chapterId, todayDate)
            )
            if (response.isSuccessful) {
                Log.d("QuizActivity", "Quiz published successfully for Chapter $chapterId")
                withContext(Dispatchers.Main) {
                    updateStatus("Quiz published!", Color.parseColor("#4CAF50"))
                    // Posting defers the stream start to a later main-thread turn. A
                    // resetQuizState or podium before then removes the post with the other
                    // callbacks.
                    handler.post { startSSEQuizStream() }
                }
            } else {
                // A failed response is turned into an exception so it is reported by the same
                // catch as network errors.
                throw Exception("Failed to publish quiz: ${response.message()}")
            }
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error publishing quiz: ${e.message}", e)
            withContext(Dispatchers.Main) {
                updateStatus("Error publishing quiz", Color.parseColor("#F44336"))
                Toast.makeText(this@QuizActivity, "Error publishing quiz: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sets the totals from the list size, then clones each item by its quiz id and publishes after
     * a 1 s pause. A failing item is logged and skipped, an unsuccessful clone response is passed
     * over silently, and publishing still runs.
     */
    internal suspend fun cloneQuizzesFromStandard(standardQuizzes: List<Any>) {
        try {
            Log.d("QuizActivity", "Cloning ${standardQuizzes.size} quizzes from standard for Chapter $chapterId")

            totalQuestions = standardQuizzes.size
            totalQuestionsInSession = standardQuizzes.size

            for ((i, quizItem) in standardQuizzes.withIndex()) {
                try {
                    val quizId = extractQuizId(quizItem)
                    if (quizId != null) {
                        val cloneResponse = RetrofitClient.quizApiService.cloneQuiz(QuizCloneRequest(quizId, classroomId))
                        if (cloneResponse.isSuccessful) {
                            Log.d("QuizActivity", "Successfully cloned quiz $quizId for Chapter $chapterId")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("QuizActivity", "Error processing quiz item #$i: ${e.message}", e)
                }
            }
            withContext(Dispatchers.Main) {
                updateStatus("Quizzes cloned, publishing...", Color.parseColor("#2196F3"))
            }
            delay(1000)
            publishQuizzes()
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error cloning quizzes: ${e.message}", e)
            withContext(Dispatchers.Main) {
                updateStatus("Error cloning quizzes", Color.parseColor("#F44336"))
                Toast.makeText(this@QuizActivity, "Error cloning quizzes: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reads quiz_id from the top level or from a nested "quiz" map. {"quiz": {"quiz_id": 7}} gives
     * 7. A non-map item or an id that is not a number gives null.
     */
    private fun extractQuizId(quizItem: Any): Int? {
        return try {
            when (quizItem) {
                is Map<*, *>  -> (quizItem["quiz_id"] as? Number)?.toInt() ?: ((quizItem["quiz"] as? Map<*, *>)?.get("quiz_id") as? Number)?.toInt()
                else          -> null
            }
        } catch (e: Exception) {
            Log.e("QuizActivity", "Quiz ID extraction error: ${e.message}", e)
            null
        }
    }

    internal fun startSSEQuizStream() {
        try {
            Log.d("QuizActivity", "🚀 Starting SSE quiz stream for Chapter $chapterId")
            updateStatus("Connected - QR ready for scanning!", Color.parseColor("#4CAF50"))

            // A reconnect loop: each time startSSEStream returns or throws, it waits 5 s and shows
            // "Reconnecting" before calling it again. It ends only when the job is cancelled or
            // the activity is finishing.
            sseJob = lifecycleScope.launch(Dispatchers.IO) {
                while (isActive && !isFinishing) {
                    try {
                        quizAdapter.startSSEStream(
                            staffLessonId = staffLessonId, staffId = staffId,
                            classroomId = classroomId, subjectId = subjectId,
                            subjectSubId = subjectSubId, chapterId = chapterId,
                            academicYear = Constants.INSTITUTE_DATA.institute_academic_year_id,
                            onQuizData = { quizData ->
                                lifecycleScope.launch(Dispatchers.Main) { handleSSEQuizData(quizData) }
                            },
                            onError = { error ->
                                lifecycleScope.launch(Dispatchers.Main) { onError("SSE Error: $error") }
                            }
                        )
                    } catch (e: Exception) {
                        Log.e("QuizActivity", "SSE error for Chapter $chapterId: ${e.message}", e)
                        withContext(Dispatchers.Main) { onError("SSE connection failed: ${e.message}") }
                    }
                    // The check is repeated after the call so a cancel or finish during the stream
                    // does not wait out the 5 s pause.
                    if (isActive && !isFinishing) {
                        delay(5000)
                        withContext(Dispatchers.Main) { updateStatus("Reconnecting to server...", Color.parseColor("#FF9800")) }
                    }
                }
            }
            Log.d("QuizActivity", "🚀 SSE stream initialized for Chapter $chapterId")
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error starting SSE stream: ${e.message}", e)
            updateStatus("Error starting stream", Color.parseColor("#F44336"))
            Toast.makeText(this, "Error starting quiz stream", Toast.LENGTH_SHORT).show()
        }
    }

    internal fun handleSSEQuizData(quizData: Map<String, Any?>) {
        try {
            Log.d("QuizActivity", "📨 FULL SSE payload received: $quizData")

            // The string-based end check runs before anything else, so an end flag anywhere in the
            // payload wins over question data in the same payload.
            if (isEndQuizSignal(mapToJsonString(quizData))) {
                Log.d("QuizActivity", "🏁 End detected via unified check in SSE")
                onQuizSessionEnded()
                return
            }

            @Suppress("UNCHECKED_CAST")
            val quizMap    = quizData["quiz"] as? Map<String, Any?>
            @Suppress("UNCHECKED_CAST")
            val optionsList = quizData["options"] as? List<Map<String, Any?>>
            val eventKey     = quizData["event"] as? String

            // Any event containing "end" in any case ends the session. "quiz_ended" is listed for
            // clarity but is already covered by the substring test.
            if (eventKey == "quiz_ended" || eventKey?.contains("end", ignoreCase = true) == true) {
                Log.d("QuizActivity", "🏁 End detected via 'event' key in SSE: $eventKey")
                onQuizSessionEnded()
                return
            }

            val quizEnded   = quizData["quiz_ended"] as? Int
            val quizEnd     = quizData["quiz_end"] as? Boolean
            val isEnded     = quizData["is_ended"] as? Boolean
            val statusKey   = quizData["status"] as? String
            val actionKey   = quizData["action"] as? String
            val stateKey    = quizData["state"] as? String
            // True only when success is the Boolean true, not a number or a string.
            val isSuccess   = quizData["success"] as? Boolean == true
            val successMsg  = quizData["message"] as? String ?: ""

            if ((quizEnded == 1) || (quizEnd == true) || (isEnded == true) ||
                statusKey?.equals("ended", true) == true ||
                actionKey?.contains("end", true) == true ||
                stateKey?.contains("finished", true) == true) {
                Log.d("QuizActivity", "🏁 End detected via explicit flag in SSE")
                onQuizSessionEnded()
                return
            }

            if (isSuccess && (successMsg.lowercase().contains("ended") ||
                        successMsg.lowercase().contains("completed") ||
                        successMsg.lowercase().contains("finished") ||
                        successMsg.lowercase().contains("terminated") ||
                        successMsg.lowercase().contains("finalized"))) {
                Log.d("QuizActivity", "🏁 End detected via success message in SSE: $successMsg")
                onQuizSessionEnded()
                return
            }

            // A payload without a quiz map is ignored unless its message mentions "ended".
            if (quizMap == null) {
                Log.d("QuizActivity", "⚠️ No quiz data in SSE payload")
                if (quizData["message"] as? String != null &&
                    (quizData["message"] as? String)!!.contains("ended", true)) {
                    Log.d("QuizActivity", "🏁 End detected via message: ${quizData["message"]}")
                    onQuizSessionEnded()
                }
                return
            }

            val timestamp         = quizMap["timestamp"] as? String
            // A missing question_time is treated as a normal 30-second question, never as the
            // results marker.
            val questionTime      = (quizMap["question_time"] as? String) ?: "00:00:30"
            val quizId            = (quizMap["quiz_id"] as? Number)?.toInt()
            val quizQuestionId    = (quizMap["quiz_question_id"] as? Number)?.toInt() ?: 0
            val backendTotalQuestions = (quizMap["total_questions"] as? Number)?.toInt() ?: totalQuestionsInSession
            val quizTitle         = quizMap["quiz_title"] as? String ?: (quizMap["title"] as? String ?: "")
            val questionText      = quizMap["question_text"] as? String

            // Payloads with blank question text, or the literal text "null", are dropped. The only
            // exception is when the quiz map carries quiz_ended 1, which ends the session.
            if (questionText.isNullOrBlank() || questionText == "null") {
                Log.d("QuizActivity", "⚠️ Empty question text - might be end signal")
                if ((quizMap["quiz_ended"] as? Number)?.toInt() == 1) {
                    Log.d("QuizActivity", "🏁 Quiz ended flag detected")
                    onQuizSessionEnded()
                }
                return
            }

            // A new quiz title updates the lesson name and the header. A repeated title leaves
            // both alone.
            if (quizTitle.isNotBlank() && quizTitle != currentQuizTitle) {
                currentQuizTitle = quizTitle
                currentLessonName = extractLessonNameFromTitle(quizTitle)
                availableChapters.getOrNull(currentChapterIndex)?.let { updateQuizTitleWithChapter(it) }
            }

            totalQuestions          = backendTotalQuestions
            totalQuestionsInSession = backendTotalQuestions

            Log.d("QuizActivity", "🎯 VALID QUIZ DATA for Chapter $chapterId - Question ID: $quizQuestionId, Time: $questionTime")

            // Example: a payload with timestamp T1 and time "00:00:30" starts a question, and a
            // repeat with T1 does nothing. A payload with "00:00:00" while the question is active
            // shows results and raises questionsAnswered to 1, and a repeat of that marker finds
            // isQuestionActive false and does nothing. A payload without a timestamp matches the
            // initial null and is not taken as new.
            when {
                timestamp != lastProcessedTimestamp && questionTime != RESULTS_QUESTION_TIME -> {
                    Log.d("QuizActivity", "📝 NEW QUESTION detected for Chapter $chapterId")

                    // A question id seen before with a new timestamp is shown again without
                    // raising questionsReceived, so it keeps its earlier number.
                    if (!processedQuestionIds.contains(quizQuestionId)) {
                        questionsReceived++
                        processedQuestionIds.add(quizQuestionId)
                        Log.d("QuizActivity", "📝 Processing NEW question: ID=$quizQuestionId, Number=$questionsReceived")
                    }

                    isQuestionActive    = true
                    isShowingResults    = false
                    hasShownOptions     = false

                    questionStartTime      = System.currentTimeMillis()
                    lastProcessedTimestamp = timestamp
                    lastQuestionTime       = questionTime
                    // currentQuestionTime must be set before convertToUIQuiz runs, because that
                    // call reads it for timeLimit instead of reading the map.
                    currentQuestionTime    = questionTime
                    currentQuizId          = quizId

                    // Missing options become an empty list, which convertToUIQuiz turns into an
                    // MCQ with no choices.
                    val quizObj = convertToUIQuiz(quizMap, optionsList ?: emptyList())
                    currentQuiz = quizObj
                    onQuizReceived(quizObj)
                }

                // The fast check is cancelled and the flags are flipped before fetching, so
                // checkQuizCompletion cannot finish the session while results are on their way.
                questionTime == RESULTS_QUESTION_TIME && isQuestionActive -> {
                    Log.d("QuizActivity", "📊 RESULTS TRIGGER detected for Chapter $chapterId")
                    resultsCheckTimer?.cancel()
                    isQuestionActive  = false
                    isShowingResults  = true
                    questionsAnswered++
                    showQuizResultsImmediately()
                }

                else -> {
                    Log.d("QuizActivity", "⏸️ No action needed for Chapter $chapterId")
                }
            }
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error handling SSE data: ${e.message}", e)
            onError("Error processing quiz data: ${e.message}")
        }
    }

    private fun showQuizResultsImmediately() {
        try {
            updateStatus("Question $questionsAnswered - Loading results...", Color.parseColor("#9C27B0"))
            showQuizResults()
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error showing results immediately: ${e.message}", e)
            Toast.makeText(this, "Error loading results", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Waits first, then checks once a second while the question is active and the session is open.
     * The loop ends by itself once the results trigger clears isQuestionActive.
     */
    private fun startFastResultsCheck() {
        resultsCheckTimer?.cancel()
        resultsCheckTimer = lifecycleScope.launch {
            while (isActive && isQuestionActive && !isQuizCompleted) {
                delay(1000)
                checkQuizCompletion()
            }
        }
    }

    /**
     * Checks first, then waits, until the session completes. With a total of 3 and
     * questionsAnswered at 3, the first check already shows the podium.
     */
    private fun startStatusPolling() {
        resultsCheckTimer?.cancel()
        resultsCheckTimer = lifecycleScope.launch {
            while (isActive && !isQuizCompleted) {
                checkQuizCompletion()
                delay(1000)
            }
        }
    }

    private fun showQuizResults() {
        try {
            // The id is checked again inside the coroutine because currentQuizId is a mutable
            // field that may change before the launch runs. The local copy also allows the smart
            // cast.
            if (currentQuizId == null) {
                showNoResultsMessage()
                return
            }
            lifecycleScope.launch {
                try {
                    val quizId = currentQuizId
                    if (quizId == null) {
                        showNoResultsMessage()
                        return@launch
                    }
                    val response = RetrofitClient.quizApiService.getQuizResults(quizId)
                    val results = response.body()
                    if (response.isSuccessful && results != null) {
                        // Only successful fetches enter quizResults, so a question whose results
                        // fail to load adds nothing to the podium scores.
                        quizResults.add(results)
                        showQuizResultsWithData(results)
                    } else {
                        showNoResultsMessage()
                    }
                } catch (e: Exception) {
                    Log.e("QuizActivity", "Error fetching results: ${e.message}", e)
                    showNoResultsMessage()
                }
            }
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error in showQuizResults: ${e.message}", e)
            showNoResultsMessage()
        }
    }

    internal fun showQuizResultsWithData(results: QuizResultsResponse) {
        try {
            resultsCheckTimer?.cancel()
            // When no question is held, a Quiz is rebuilt from the results payload so the fragment
            // still has a question to show.
            val quiz = currentQuiz ?: createQuizFromResults(results)
            // Kotlin delegation forwards every ResultsListener method to EndSessionListener except
            // onResultsFinished, which is overridden to run the completion check.
            val resultsFragment = ResultsFragment.newInstance(quiz, results, object : ResultsFragment.ResultsListener by EndSessionListener(this) {
                override fun onResultsFinished() {
                    checkQuizCompletion()
                }
            })
            showFragment(resultsFragment)

            ConfettiManager.showConfetti(this)

            // After the results hold the session is back in a waiting state. Polling then either
            // completes the session or idles until the next question payload.
            handler.postDelayed({
                Log.d("QuizActivity", "🔄 Results display finished for Chapter $chapterId")
                updateStatus("Waiting for next question...", Color.parseColor("#2196F3"))
                isShowingResults = false
                startStatusPolling()
            }, RESULTS_DISPLAY_DURATION)
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error displaying results: ${e.message}", e)
            showNoResultsMessage()
        }
    }

    /**
     * The stream is stopped, and the day's quiz ended on the server, on IO, but the podium is shown
     * at once without waiting for the stop to finish.
     */
    internal fun endQuizSessionManually() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                quizAdapter.stopSSEStream()
                endDaySessionQuietly()
            } catch (e: Exception) {
                Log.e("QuizActivity", "Error ending quiz session: ${e.message}", e)
            }
        }
        onQuizSessionEnded()
    }

    internal fun showNoResultsMessage() {
        try {
            // questionsAnswered was already raised by the results trigger, so a question with no
            // responses still counts toward completion.
            updateStatus("Question $questionsAnswered - No responses received", Color.parseColor("#FF9800"))
            showFragment(QrCodeFragment.newInstance(staffLessonId, classroomId, staffId, subjectId, subjectSubId, chapterId, Constants.INSTITUTE_DATA.institute_academic_year_id))

            // Mirrors the end of the results hold, after 3 s instead of RESULTS_DISPLAY_DURATION.
            handler.postDelayed({
                updateStatus("Waiting for next question...", Color.parseColor("#2196F3"))
                isShowingResults = false
                startStatusPolling()
            }, 3000)
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error showing no results: ${e.message}", e)
            Toast.makeText(this, "Error showing results", Toast.LENGTH_SHORT).show()
        }
    }

    private fun createQuizFromResults(results: QuizResultsResponse): Quiz {
        return try {
            val questionData      = results.data.question
            // The only caller reaches this when currentQuiz is null, so the options there come
            // from the four placeholder entries with indexes 0 to 3.
            val optionsFromQuiz   = currentQuiz?.options ?: listOf(
                Option("Option A", 0, index = 0), Option("Option B", 0, index = 1),
                Option("Option C", 0, index = 2), Option("Option D", 0, index = 3)
            )
            Quiz(
                quizQuestionId       = questionData.quiz_question_id,
                quizId               = questionData.quiz_id,
                quizQuestionTypeId   = questionData.quiz_question_type_id,
                staffLessonId        = staffLessonId,
                staffId              = staffId,
                classroomId          = classroomId,
                subjectId            = subjectId,
                subjectSubId         = subjectSubId,
                chapterId            = chapterId,
                questionText         = questionData.question_text,
                options              = optionsFromQuiz,
                type                 = "MCQ",
                timeLimit            = parseTimeToSeconds(questionData.question_time),
                title                = "Results",
                questionNumber       = questionsAnswered,
                totalQuestions       = totalQuestionsInSession
            )
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error creating quiz from results: ${e.message}", e)
            // The fallback Quiz uses positional arguments with zero ids, 30 seconds and the
            // current counters.
            Quiz(0, 0, 0, 0, 0, 0, 0, 0, 0, "Question", emptyList(), "MCQ", 30, "Results", questionsAnswered, totalQuestionsInSession)
        }
    }

    override fun onQuizReceived(quiz: Quiz) {
        try {
            // Questions arriving after the session is complete are dropped before any state
            // changes.
            if (isQuizCompleted) return
            Log.d("QuizActivity", "📝 Processing received quiz for Chapter $chapterId: Question ${quiz.questionNumber} (ID: ${quiz.quizQuestionId})")
            // runOnUiThread runs the block at once when already on the main thread and posts it
            // otherwise.
            runOnUiThread {
                receivedQuizzes.add(quiz)
                currentQuestionNumber = quiz.questionNumber
                totalQuestionsInSession = quiz.totalQuestions
                updateStatus("Question $currentQuestionNumber Active", Color.parseColor("#4CAF50"))
                displayQuestion(quiz)
            }
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error in onQuizReceived: ${e.message}", e)
            Toast.makeText(this, "Error receiving quiz", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onQuizEnded() {
        Log.d("QuizActivity", "Quiz session ended for Chapter $chapterId")
        // Unlike the forced variant, showPodium also marks the chapter completed and counts the
        // session.
        runOnUiThread { showPodium() }
    }

    /**
     * Marks the session complete and forces the podium on the UI thread (the adapter calls this
     * from its socket thread). It is used by every end signal from the stream.
     */
    override fun onQuizSessionEnded() {
        Log.d("QuizActivity", "🏁 Quiz session explicitly ended for Chapter $chapterId - Triggering podium")
        isQuestionActive    = false
        isShowingResults    = false
        isQuizCompleted     = true
        runOnUiThread { showPodiumForced() }
    }

    override fun onError(error: String) {
        Log.e("QuizActivity", "Quiz error for Chapter $chapterId: $error")
        runOnUiThread {
            updateStatus("Error: $error", Color.parseColor("#F44336"))
            Toast.makeText(this, "Quiz error: $error", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Shows the podium from whatever results have been fetched so far. It differs from showPodium
     * in that it does not mark the chapter completed or count the session.
     */
    internal fun showPodiumForced() {
        try {
            Log.d("QuizActivity", "🏁 Forcing podium display for Chapter $chapterId")
            isQuizCompleted     = true
            updateStatus("Chapter Complete! 🎉", Color.parseColor("#4CAF50"))

            sseJob?.cancel()
            questionTimer?.cancel()
            resultsCheckTimer?.cancel()
            // All posted callbacks are cleared before the retry and the auto-finish are posted, so
            // those two survive. A repeated end signal rebuilds the podium and leaves only one
            // auto-finish pending.
            handler.removeCallbacksAndMessages(null)

            // Aggregation runs after the jobs are cancelled, so no further results fetch can be
            // added while it reads quizResults.
            val (podiumList, participantCount) = aggregatePodiumResultsWithCount()

            val podiumFragment = PodiumFragment.newInstance(podiumList, participantCount)
            try {
                showFragment(podiumFragment)
                Log.d("QuizActivity", "🏆 Podium fragment displayed via showFragment")
            } catch (e: Exception) {
                Log.e("QuizActivity", "showFragment failed: ${e.message}, retrying in 500ms", e)
                handler.postDelayed({
                    try {
                        supportFragmentManager.beginTransaction()
                            .setCustomAnimations(
                                android.R.anim.fade_in, android.R.anim.fade_out,
                                android.R.anim.fade_in, android.R.anim.fade_out
                            )
                            .replace(R.id.contentContainer, podiumFragment)
                            .commitAllowingStateLoss()
                        Log.d("QuizActivity", "🏆 Podium fragment retry successful")
                    } catch (retryEx: Exception) {
                        Log.e("QuizActivity", "Retry failed for podium fragment: ${retryEx.message}", retryEx)
                        Toast.makeText(this, "Error displaying final results", Toast.LENGTH_SHORT).show()
                    }
                }, 500)
            }

            ConfettiManager.showConfetti(this)

            // The runnable checks again because the activity may already be closing when the delay
            // runs out.
            podiumDismissRunnable = Runnable {
                if (!isFinishing && !isDestroyed) {
                    Log.d("QuizActivity", "🏁 Finishing activity after podium display")
                    finish()
                }
            }
            handler.postDelayed(podiumDismissRunnable!!, PODIUM_DISPLAY_DURATION)
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error showing forced podium: ${e.message}", e)
            Toast.makeText(this, "Error displaying final results", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showPodium() {
        try {
            Log.d("QuizActivity", "🏆 Showing podium/final results for Chapter $chapterId")
            isQuizCompleted     = true
            updateStatus("Chapter Complete! 🎉", Color.parseColor("#4CAF50"))

            sseJob?.cancel()
            questionTimer?.cancel()
            resultsCheckTimer?.cancel()
            handler.removeCallbacksAndMessages(null)

            val (podiumList, participantCount) = aggregatePodiumResultsWithCount()
            val podiumFragment = PodiumFragment.newInstance(podiumList, participantCount)
            try {
                showFragment(podiumFragment)
                Log.d("QuizActivity", "🏆 Podium fragment displayed via showFragment")
            } catch (e: Exception) {
                Log.e("QuizActivity", "showFragment failed: ${e.message}, trying direct commit", e)
                // The fallback commits immediately instead of after a delay. An exception here
                // reaches the outer catch.
                supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out
                    )
                    .replace(R.id.contentContainer, podiumFragment)
                    .commitAllowingStateLoss()
                Log.d("QuizActivity", "🏆 Podium fragment committed directly")
            }

            ConfettiManager.showConfetti(this)

            // The index is checked before copy, so an empty chapter list only skips the completion
            // mark.
            if (currentChapterIndex < availableChapters.size) {
                availableChapters[currentChapterIndex] = availableChapters[currentChapterIndex].copy(isCompleted = true)
                totalQuizSessions++
            }

            podiumDismissRunnable = Runnable {
                if (!isFinishing && !isDestroyed) {
                    Log.d("QuizActivity", "🏁 Finishing activity after podium display")
                    finish()
                }
            }
            handler.postDelayed(podiumDismissRunnable!!, PODIUM_DISPLAY_DURATION)
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error showing podium: ${e.message}", e)
            Toast.makeText(this, "Error displaying podium", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Removes the pending auto-finish so the podium stays until the activity is closed. It does
     * nothing when no finish is pending.
     */
    fun cancelPodiumDismiss() {
        podiumDismissRunnable?.let {
            handler.removeCallbacks(it)
            podiumDismissRunnable = null
            Log.d("QuizActivity", "🛑 Podium auto-dismiss canceled")
        }
    }

    /**
     * Sums correct answers per student across all fetched results, groups students by score and
     * keeps the three highest score groups. For example, scores A=3, B=3, C=2, D=1 and E=0 give
     * ("2 students tied",3), ("1 student",2), ("1 student",1) and a participant count of 5.
     */
    private fun aggregatePodiumResultsWithCount(): Pair<List<Pair<String, Int>>, Int> {
        return try {
            val studentCorrectCounts = mutableMapOf<String, Int>()

            quizResults.forEach { quizResponse ->
                quizResponse.data.students?.forEach { student ->
                    val correctOnQuestion = if (student.result.equals("Correct", ignoreCase = true)) 1 else 0
                    // A blank name falls back to "Student <id>". Two students with the same
                    // non-blank name share one key and their scores merge.
                    val displayKey = student.student_name.takeIf { it.isNotBlank() } ?: "Student ${student.student_id}"
                    studentCorrectCounts[displayKey] = studentCorrectCounts.getOrDefault(displayKey, 0) + correctOnQuestion
                }
            }

            // The count is taken before ranking, so students outside the top three score groups
            // still count as participants.
            val realParticipantCount = studentCorrectCounts.size

            if (studentCorrectCounts.isEmpty()) {
                return Pair(listOf(
                    Pair("No participants", 0),
                    Pair("Quiz ended early", 0),
                    Pair("Try again later", 0)
                ), 0)
            }

            // Students with equal scores share a rank; only the top three ranks are shown
            val sortedRanks = studentCorrectCounts
                .entries.groupBy { it.value }
                .toSortedMap(compareByDescending { it })
                .entries.take(3)
                .mapIndexed { _, (correctCount, studentsWithThisCount) ->
                    Pair(createSmartDisplayText(studentsWithThisCount.map { it.key }.sorted()), correctCount)
                }

            val finalList = sortedRanks.toMutableList()
            // Fewer than three distinct scores are padded with ("No student", 0), so the result
            // always has exactly three entries.
            while (finalList.size < 3) { finalList.add(Pair("No student", 0)) }

            Pair(finalList.take(3), realParticipantCount)

        } catch (e: Exception) {
            Log.e("QuizActivity", "Error aggregating podium results: ${e.message}", e)
            Pair(listOf(
                Pair("Error occurred", 0),
                Pair("Try again", 0),
                Pair("Check connection", 0)
            ), 0)
        }
    }

    /**
     * Only the group size is shown. The sorted names decide nothing about the text.
     */
    private fun createSmartDisplayText(sortedStudents: List<String>): String {
        return when {
            sortedStudents.isEmpty() -> "No students"
            sortedStudents.size == 1 -> "1 student"
            else                     -> "${sortedStudents.size} students tied"
        }
    }

    internal fun checkQuizCompletion() {
        try {
            if (isQuizCompleted) {
                Log.d("QuizActivity", "🔍 Quiz already completed, skipping check")
                return
            }
            Log.d("QuizActivity", "🔍 Checking completion - Questions answered: $questionsAnswered, Total: $totalQuestionsInSession, isQuestionActive: $isQuestionActive, isShowingResults: $isShowingResults")
            // All four conditions must hold. A total of 0 never completes, so a session with no
            // known total ends only by an end signal. For example, answered 3 of 3 with no active
            // question and no results screen shows the podium.
            if (questionsAnswered >= totalQuestionsInSession && totalQuestionsInSession > 0 &&
                !isQuestionActive && !isShowingResults) {
                Log.d("QuizActivity", "All questions completed for Chapter $chapterId - showing podium")
                showPodiumForced()
            } else {
                Log.d("QuizActivity", "Completion check failed - Not all conditions met")
            }
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error checking quiz completion: ${e.message}", e)
            Toast.makeText(this, "Error checking quiz completion", Toast.LENGTH_SHORT).show()
        }
    }

    internal fun updateStatus(message: String, color: Int) {
        try {
            statusIndicator?.text = message
            statusIndicator?.setTextColor(color)
            // clearAnimation stops a view Animation on the status text when a new message arrives.
            statusIndicator?.clearAnimation()
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error updating status: ${e.message}", e)
        }
    }

    /**
     * Counts down on the Handler at one-second steps. With seconds = 3 it shows 3 at once, then 2,
     * 1 and 0 at 1 s, 2 s and 3 s, and calls onFinish right after showing 0. Each tick pulses the
     * text from 1.2x scale back to normal over 200 ms.
     */
    internal fun startCountdown(seconds: Int, prefix: String = "", onFinish: () -> Unit) {
        try {
            countdownText?.visibility = View.VISIBLE
            var timeLeft = seconds

            val updateCountdown = {
                countdownText?.text = if (prefix.isNotEmpty()) "$prefix $timeLeft" else "$timeLeft"
                countdownText?.let {
                    val animator1 = ObjectAnimator.ofFloat(it, "scaleX", 1.2f, 1f)
                    val animator2 = ObjectAnimator.ofFloat(it, "scaleY", 1.2f, 1f)
                    animator1.duration = 200
                    animator2.duration = 200
                    animator1.start()
                    animator2.start()
                }
            }

            countdownRunnable = object : Runnable {
                override fun run() {
                    updateCountdown()
                    // timeLeft lives in the closure, so the initial call below and every run of
                    // the runnable decrement the same counter.
                    timeLeft--
                    if (timeLeft >= 0) handler.postDelayed(this, 1000)
                    else {
                        countdownRunnable = null
                        onFinish()
                    }
                }
            }

            updateCountdown()
            timeLeft--
            handler.postDelayed(countdownRunnable!!, 1000)

        } catch (e: Exception) {
            Log.e("QuizActivity", "Error starting countdown: ${e.message}", e)
            // Even when setup fails, onFinish still runs, so the caller's next step is not lost.
            onFinish()
        }
    }

    /**
     * Replaces whatever is in contentContainer, with fades both ways. commitAllowingStateLoss lets
     * a commit after onSaveInstanceState go through instead of throwing, at the cost of that
     * state. A finishing or destroyed activity is skipped.
     */
    internal fun showFragment(fragment: Fragment) {
        try {
            if (isFinishing || isDestroyed) return
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.contentContainer, fragment)
                .commitAllowingStateLoss()
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error showing fragment: ${e.message}", e)
            Toast.makeText(this, "Error displaying fragment", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Besides building the Quiz, this overwrites both totals from total_questions when present.
     * Ids default to 0 when missing or not numeric.
     */
    private fun convertToUIQuiz(quiz: Map<String, Any?>, options: List<Map<String, Any?>>): Quiz {
        return try {
            val questionText     = quiz["question_text"] as? String ?: "Question"
            val quizTitle        = quiz["quiz_title"] as? String ?: (quiz["title"] as? String ?: "Quiz")
            val quizQuestionId   = (quiz["quiz_question_id"] as? Number)?.toInt() ?: 0
            val backendTotalQuestions = (quiz["total_questions"] as? Number)?.toInt() ?: totalQuestionsInSession

            totalQuestions          = backendTotalQuestions
            totalQuestionsInSession = backendTotalQuestions

            val uiOptions = options.map { optionData ->
                Option(
                    text        = optionData["question_option_text"] as? String ?: "",
                    isCorrect   = (optionData["question_option_correct"] as? Number)?.toInt() ?: 0,
                    optionId    = (optionData["quiz_question_option_id"] as? Number)?.toInt() ?: 0,
                    index = (optionData["question_option_index"] as? Number)?.toInt() ?: 0
                )
            }.sortedBy { it.index }

            Quiz(
                quizQuestionId       = quizQuestionId,
                quizId               = (quiz["quiz_id"] as? Number)?.toInt() ?: 0,
                quizQuestionTypeId   = (quiz["quiz_question_type_id"] as? Number)?.toInt() ?: 0,
                staffLessonId        = (quiz["staff_lesson_id"] as? Number)?.toInt() ?: 0,
                staffId              = (quiz["staff_id"] as? Number)?.toInt() ?: 0,
                classroomId          = (quiz["classroom_id"] as? Number)?.toInt() ?: 0,
                subjectId            = (quiz["subject_id"] as? Number)?.toInt() ?: 0,
                subjectSubId         = (quiz["subject_sub_id"] as? Number)?.toInt() ?: 0,
                chapterId            = (quiz["chapter_id"] as? Number)?.toInt() ?: 0,
                questionText         = questionText,
                options              = uiOptions,
                type                 = if (options.size == 2) "TrueFalse" else "MCQ",
                timeLimit            = parseTimeToSeconds(currentQuestionTime),
                title                = quizTitle,
                questionNumber       = maxOf(1, questionsReceived),
                totalQuestions       = totalQuestionsInSession
            )
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error converting to UI quiz: ${e.message}", e)
            Quiz(0, 0, 0, 0, 0, 0, 0, 0, 0, "Error loading question", emptyList(), "MCQ", 30, "Quiz", maxOf(1, questionsReceived), totalQuestionsInSession)
        }
    }

    /**
     * Reads minutes and seconds from "HH:mm:ss" and ignores the hour part. "00:01:15" gives 75,
     * "01:02:03" gives 123, and "00:00:00" gives 0. A missing or unparsable seconds part becomes
     * 30, so "45" gives 30.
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

    /**
     * Public so the close button can end the stream. It cancels the reconnect loop before stopping
     * the adapter, so the loop does not restart the stream.
     */
    fun stopSSE() {
        Log.d("QuizActivity", "Attempting to stop SSE stream for Chapter $chapterId")
        sseJob?.cancel()
        sseJob = null
        quizAdapter.stopSSEStream()
        sseClient.dispatcher.cancelAll()
        Log.d("QuizActivity", "SSE stream stop requested, dispatcher canceled")
        updateStatus("SSE stream stopped", Color.parseColor("#9C27B0"))
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("QuizActivity", "onDestroy called at ${System.currentTimeMillis()}")
        // Wrapped in try because onCreate can return before the receiver is registered.
        try { unregisterReceiver(quizDataReceiver) } catch (e: Exception) { Log.e("QuizActivity", "Error unregistering receiver: ${e.message}", e) }
        sseJob?.cancel()
        questionTimer?.cancel()
        resultsCheckTimer?.cancel()
        // All posted work is dropped here as well, so no delayed step touches views after
        // destruction.
        handler.removeCallbacksAndMessages(null)
        countdownRunnable?.let { handler.removeCallbacks(it) }
        quizAdapter.stopSSEStream()
        // Errors from clearing RetrofitClient's connection pools are ignored so the remaining
        // cleanup still runs.
        try { RetrofitClient.clearConnectionPools() } catch (ignored: Exception) {}
        try { sseClient.dispatcher.cancelAll() } catch (e: Exception) { Log.e("QuizActivity", "Error canceling requests: ${e.message}", e) }
        // Announced on every destroy, whether the quiz finished, was closed or failed to start.
        sendBroadcast(Intent("ai.zalrovo.board.QUIZ_CLOSED"))
        Log.d("QuizActivity", "🏁 QuizActivity destroyed - Completed $totalQuizSessions quiz sessions with lesson: $currentLessonName")
    }
}
