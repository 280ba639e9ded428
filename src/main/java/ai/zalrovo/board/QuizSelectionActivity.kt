/*
 * Lets the user choose between a pop quiz and an online quiz for one lesson. onCreate reads the
 * stored theme flag, copies the lesson ids from the launching intent, binds views, colours them
 * and wires listeners. Choosing a card forwards the same ids to QuizActivity or OnlineQuizActivity
 * and finishes quietly. Leaving any other way sends a QUIZ_SELECTION_CLOSED broadcast, and the
 * isNavigatingToQuiz and isClosedBroadcastSent flags keep onDestroy from repeating it or sending
 * it after a quiz was chosen.
 */
package ai.zalrovo.board

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class QuizSelectionActivity : AppCompatActivity() {

    // UI Components
    private lateinit var closeButton: Button
    private lateinit var onlineQuizCard: LinearLayout
    private lateinit var popQuizCard: LinearLayout
    private lateinit var onlineQuizTitle: TextView
    private lateinit var popQuizTitle: TextView
    private lateinit var onlineQuizIcon: ImageView
    private lateinit var popQuizIcon: ImageView

    // Accent colors
    private val popQuizAccentColor = "#FF9800"  // ✅ Theme-independent - keep as String for color parsing
    private val onlineQuizAccentColor = "#4CAF50"  // ✅ Theme-independent - keep as String for color parsing

    // Theme colors
    private val colorBgDeep = 0xFF1A1915.toInt()
    private val colorBgPage = 0xFFF5F4EF.toInt()
    private val colorDarkSurface2 = 0xFF302E27.toInt()
    private val colorBgElev = 0xFFFAF9F5.toInt()
    private val colorInkDefault = 0xFF1A1915.toInt()
    private val colorInkInvert = 0xFFF5F4EF.toInt()
    private val colorInkMuted = 0xFF6B6B6B.toInt()
    private val colorInkFaint = 0xFFA8A496.toInt()
    private val colorDarkSurface1 = 0xFF24231E.toInt()
    private val colorDarkOutline = 0xFF4A4740.toInt()
    private val colorHairline = 0xFFE8E7E2.toInt()

    // Theme state
    private var isDarkTheme = true

    // Data passed via intent
    private var staffLessonId = 0
    private var classroomId = 0
    private var staffId = 0
    private var subjectId = 0
    private var subjectSubId = 0
    private var chapterId = 0
    private var classroomStd = 0
    private var lessonId = 0
    private var teacherName = ""

    /**
     * Set by a card click before the activity finishes, so that onDestroy knows not to send the
     * closed broadcast.
     */
    private var isNavigatingToQuiz = false

    /**
     * Set once finishWithBroadcast has sent the closed broadcast, so onDestroy does not send it
     * again.
     */
    private var isClosedBroadcastSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initializeViews and applyTheme call findViewById, and the
        // views must be bound before applyTheme and setupClickListeners touch the lateinit fields.
        setContentView(R.layout.activity_quiz_selection)

        // Load theme preference
        "FloatingWidgetPrefs".let { prefsName ->
            val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
            // When no preference is stored, the dark theme is used.
            isDarkTheme = prefs.getBoolean("isDarkTheme", true)
        }

        // Get intent data
        getIntentParameters()

        // Initialize views
        initializeViews()

        // Apply theme
        applyTheme()

        // Setup click listeners
        setupClickListeners()

        Log.d("QuizSelectionActivity", "Quiz selection screen opened for teacher: $teacherName")
    }

    /**
     * Each colour is picked by isDarkTheme, so the flag must already hold the stored preference
     * when this runs; the cards get fresh unfocused backgrounds built with the same flag.
     */
    private fun applyTheme() {
        // Apply theme to root layout
        val rootLinearLayout = findViewById<LinearLayout>(R.id.quizSelectionRoot)
        rootLinearLayout.setBackgroundColor(if (isDarkTheme) colorBgDeep else colorBgPage)

        // Apply theme to title
        findViewById<TextView>(R.id.screenTitle).setTextColor(if (isDarkTheme) colorInkInvert else colorInkDefault)

        // Apply theme to helper text
        findViewById<TextView>(R.id.helperText).setTextColor(if (isDarkTheme) colorInkFaint else colorInkMuted)

        // Apply theme to close button
        closeButton.backgroundTintList = android.content.res.ColorStateList.valueOf(if (isDarkTheme) colorDarkSurface2 else colorBgElev)
        closeButton.setTextColor(if (isDarkTheme) colorInkInvert else colorInkDefault)

        // Apply theme to card titles
        popQuizTitle.setTextColor(if (isDarkTheme) colorInkInvert else colorInkDefault)
        onlineQuizTitle.setTextColor(if (isDarkTheme) colorInkInvert else colorInkDefault)

        // Apply theme to cards
        popQuizCard.background = createGlassBackground(false, popQuizAccentColor)
        onlineQuizCard.background = createGlassBackground(false, onlineQuizAccentColor)
    }

    /**
     * A missing int extra reads as 0 and a missing teacherName as an empty string, so nothing here
     * fails on a bare intent.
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
     * Binds the views used later and gives both cards their unfocused look before applyTheme runs.
     */
    private fun initializeViews() {
        closeButton = findViewById(R.id.closeButton)
        popQuizCard = findViewById(R.id.popQuizCard)
        onlineQuizCard = findViewById(R.id.onlineQuizCard)
        popQuizTitle = findViewById(R.id.popQuizTitle)
        onlineQuizTitle = findViewById(R.id.onlineQuizTitle)
        popQuizIcon = findViewById(R.id.popQuizIcon)

        // Set initial background
        popQuizCard.background = createGlassBackground(false, popQuizAccentColor)
        onlineQuizCard.background = createGlassBackground(false, onlineQuizAccentColor)

        // Cards are not focusable in touch mode
        popQuizCard.isFocusableInTouchMode = false
        onlineQuizCard.isFocusableInTouchMode = false

        // Gives the pop quiz card first focus for key navigation; in touch mode the request has no
        // effect because the card was just made non-focusable there.
        popQuizCard.requestFocus()
    }

    private fun setupClickListeners() {
        // Close button
        closeButton.setOnClickListener {
            Log.d("QuizSelectionActivity", "Close button clicked")
            finishWithBroadcast()
        }

        // Close button focus animations
        closeButton.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // Grows the button by ten percent over 150 ms; losing focus animates back to
                // normal scale.
                view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
                // After the first focus change these tints replace the one set in applyTheme. The
                // light theme keeps light tints under the dark ink.
                view.backgroundTintList = android.content.res.ColorStateList.valueOf(if (isDarkTheme) Color.parseColor("#333333") else colorHairline)
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                view.backgroundTintList = android.content.res.ColorStateList.valueOf(if (isDarkTheme) Color.parseColor("#121212") else colorBgElev)
            }
        }

        // Pop Quiz card click
        popQuizCard.setOnClickListener {
            Log.d("QuizSelectionActivity", "Pop Card Assessment selected")
            // The flag must be set before openPopQuiz, because that call finishes the activity and
            // onDestroy checks it.
            isNavigatingToQuiz = true
            openPopQuiz()
        }

        // Online Quiz card click
        onlineQuizCard.setOnClickListener {
            Log.d("QuizSelectionActivity", "Live Digital Quiz selected")
            isNavigatingToQuiz = true
            openOnlineQuiz()
        }

        // Pop Quiz card focus animations
        popQuizCard.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // A focused card grows by five percent, rises to elevation 12 and gets a new
                // drawable with its accent stroke; losing focus restores scale, elevation and the
                // plain outline.
                view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                view.elevation = 12f
                view.background = createGlassBackground(true, popQuizAccentColor)
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                view.elevation = 0f
                view.background = createGlassBackground(false, popQuizAccentColor)
            }
        }

        // Online Quiz card focus animations
        onlineQuizCard.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                view.elevation = 12f
                view.background = createGlassBackground(true, onlineQuizAccentColor)
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                view.elevation = 0f
                view.background = createGlassBackground(false, onlineQuizAccentColor)
            }
        }
    }

    /**
     * Builds a new drawable on every call. A focused card gets a translucent fill and a 4 px
     * accent stroke, while an unfocused card gets an opaque surface colour and a 2 px theme
     * outline.
     */
    private fun createGlassBackground(isFocused: Boolean, accentColor: String): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Zero radius keeps the cards square-cornered.
            cornerRadius = 0f
            if (isFocused) {
                setColor(Color.parseColor(if (isDarkTheme) "#1AFFFFFF" else "#14000000"))
                setStroke(4, Color.parseColor(accentColor))
            } else {
                setColor(if (isDarkTheme) colorDarkSurface1 else colorBgElev)
                setStroke(2, if (isDarkTheme) colorDarkOutline else colorHairline)
            }
        }

    private fun openPopQuiz() {
        Log.d("QuizSelectionActivity", "Opening Pop Quiz")

        // Carries the same nine values that getIntentParameters read, plus fromSelection, so a new
        // value must be added here, in openOnlineQuiz and in getIntentParameters.
        val intent = Intent(this, QuizActivity::class.java).apply {
            putExtra("staffLessonId", staffLessonId)
            putExtra("classroomId", classroomId)
            putExtra("staffId", staffId)
            putExtra("subjectId", subjectId)
            putExtra("subjectSubId", subjectSubId)
            putExtra("chapterId", chapterId)
            putExtra("classroomStd", classroomStd)
            putExtra("lessonId", lessonId)
            putExtra("teacherName", teacherName)
            // ✅ Set flag to indicate we're coming from selection screen
            putExtra("fromSelection", true)
        }

        startActivity(intent)
        // Finishing after startActivity takes this screen off the back stack, so backing out of
        // the quiz does not return here.
        finishWithoutBroadcast()
    }

    private fun openOnlineQuiz() {
        Log.d("QuizSelectionActivity", "Opening Online Quiz")

        // Same extras as openPopQuiz; only the target activity differs.
        val intent = Intent(this, OnlineQuizActivity::class.java).apply {
            putExtra("staffLessonId", staffLessonId)
            putExtra("classroomId", classroomId)
            putExtra("staffId", staffId)
            putExtra("subjectId", subjectId)
            putExtra("subjectSubId", subjectSubId)
            putExtra("chapterId", chapterId)
            putExtra("classroomStd", classroomStd)
            putExtra("lessonId", lessonId)
            putExtra("teacherName", teacherName)
            // ✅ Set flag to indicate we're coming from selection screen
            putExtra("fromSelection", true)
        }

        startActivity(intent)
        finishWithoutBroadcast()
    }

    /**
     * Sends the action as a plain broadcast to any registered receiver, and marks it sent before
     * finish so that onDestroy skips its own send.
     */
    private fun finishWithBroadcast() {
        val intent = Intent("ai.zalrovo.board.QUIZ_SELECTION_CLOSED")
        sendBroadcast(intent)
        isClosedBroadcastSent = true
        finish()
    }

    /**
     * Sends nothing itself; onDestroy stays silent only because the card click set
     * isNavigatingToQuiz first.
     */
    private fun finishWithoutBroadcast() {
        finish()
    }

    override fun onBackPressed() {
        // Because the flag is set here, the finish that super.onBackPressed triggers does not
        // cause a second broadcast in onDestroy.
        finishWithBroadcast()
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Covers destruction by any path, such as the system finishing the activity, provided no
        // quiz was opened and the broadcast was not already sent.
        if (!isNavigatingToQuiz && !isClosedBroadcastSent) {
            val intent = Intent("ai.zalrovo.board.QUIZ_SELECTION_CLOSED")
            sendBroadcast(intent)
        }
        super.onDestroy()
    }
}
