/*
 * Runs a classroom "random recall" flow: it loads the students for the classroom id from the
 * launching intent, flashes random roll numbers, reveals one student and shows a question for
 * them. Students come in through loadClassData and fetchStudentList, which build rollToStudentMap.
 * startPickingAnimation and showFinalResultWithProfessionalAnimation then read that map on the
 * main thread. currentScreen decides which container is visible and what back and taps do, while
 * isPicking and pickRun stop an abandoned pick from acting later. The question comes from
 * fetchQuestionForStudent, or from the local list when that returns null.
 */
package ai.zalrovo.board

import ai.zalrovo.board.network.RetrofitClient
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.random.Random

/**
 * The screens are three containers in one layout switched by visibility, so all flow state lives
 * in these fields for the activity's lifetime.
 */
class RandomRecallActivity : AppCompatActivity() {

    private lateinit var headerTitle: TextView
    private lateinit var backButton: ImageView
    private lateinit var rollNumberDisplay: TextView
    private lateinit var pickButton: Button
    private lateinit var questionDisplay: TextView

    private lateinit var setupContainer: LinearLayout
    private lateinit var animationContainer: LinearLayout
    private lateinit var resultContainer: LinearLayout

    private lateinit var animatedRollNumber: TextView
    private lateinit var studentInfoDisplay: TextView

    // State: 0=setup, 1=animation, 2=result, 3=final reveal (still on the animation screen)
    private var currentScreen = 0
    /**
     * Lesson context is read once from the intent in getIntentData. Each value defaults to 0 when
     * its extra is absent and is sent as is in every question request.
     */
    private var classroomId: Int = 0
    private var staffId: Int = 0
    private var subjectId: Int = 0
    private var subjectSubId: Int = 0
    private var lessonId: Int = 0
    private var staffLessonId: Int = 0
    private var chapterId: Int = 0
    private var day: Int = 0

    /**
     * True from the start of the flashing until the result is shown or the setup screen returns.
     * While it is true the pick button ignores taps.
     */
    private var isPicking = false
    // Moved on by each reveal and by going back to setup, so a reveal the user left, or one a newer
    // pick replaced, shows no result.
    private var pickRun = 0
    private var studentList: List<RecallStudent> = emptyList()
    /**
     * Keys are parsed roll numbers above 0. The picker and the reveal draw only from this map, and
     * it stays empty until a fetch returns students with usable roll numbers.
     */
    private var rollToStudentMap: Map<Int, RecallStudent> = emptyMap()
    private var selectedStudent: RecallStudent? = null
    private var fetchedQuestion: RecallQuestion? = null

    // Fallback questions when API is not available
    private val fallbackQuestions = listOf(
        "What was the most important concept you learned in today's class?",
        "Can you explain in your own words what we discussed today?",
        "What is one thing from today's lesson that you found interesting?",
        "How would you apply what you learned today in real life?",
        "Can you give an example related to today's topic?",
        "What questions do you still have about today's lesson?",
        "Summarize today's class in 2-3 sentences.",
        "What was the most challenging part of today's lesson for you?",
        "How does today's topic connect to what we learned last time?",
        "If you had to teach today's topic to a friend, what would you say?"
    )

    /**
     * Picks uniformly from the ten fallback strings; nextInt(size) gives an index from 0 to 9, so
     * it is always in range.
     */
    fun getRandomFallbackQuestion(): String {
        return fallbackQuestions[Random.nextInt(fallbackQuestions.size)]
    }

    data class RecallQuestion(
        val question_id: Int,
        val question_text: String,
        val difficulty: String,
        val topic: String,
        val hint: String?
    )

    data class RecallApiRequest(
        val classroom_id: Int,
        val staff_id: Int,
        val subject_id: Int,
        val subject_sub_id: Int,
        val lesson_id: Int,
        val staff_lesson_id: Int,
        val chapter_id: Int,
        val day: Int,
        val student_id: Int
    )

    data class RecallApiResponse(
        val message: String,
        val data: RecallQuestion?
    )

    data class StudentListResponse(
        val message: String,
        val data: List<RecallStudent>,
        val statusCode: Int?
    )

    /**
     * Student row as returned by the list endpoint. Only student_id, student_name and roll_no are
     * read here, and a roll_no that does not parse, such as "A1" or a blank, becomes 0 and is
     * dropped by the filter in loadClassData.
     */
    data class RecallStudent(
        val student_id: Int,
        val student_name: String,
        val student_photo: String,
        val roll_no: String,
        val first_name: String,
        val last_name: String,
        val admission_no: String,
        val student_email: String
    ) {
        // Parse roll number from string (e.g. "09" -> 9, "63" -> 63)
        val rollNumber: Int get() = roll_no.trim().toIntOrNull() ?: 0
    }

    /**
     * Order matters: views must be bound before listeners are set and before loadClassData changes
     * the pick button, and the intent fields must be read before the fetch uses classroomId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_random_recall)

        initializeViews()
        getIntentData()
        setupClickListeners()
        loadClassData()
        showSetupScreen()
    }

    private fun initializeViews() {
        headerTitle = findViewById(R.id.headerTitle)
        backButton = findViewById(R.id.backButton)
        rollNumberDisplay = findViewById(R.id.rollNumberDisplay)
        pickButton = findViewById(R.id.pickButton)
        questionDisplay = findViewById(R.id.questionDisplay)

        setupContainer = findViewById(R.id.setupContainer)
        animationContainer = findViewById(R.id.animationContainer)
        resultContainer = findViewById(R.id.resultContainer)

        animatedRollNumber = findViewById(R.id.animatedRollNumber)
        studentInfoDisplay = findViewById(R.id.studentInfoDisplay)

        headerTitle.text = "Random Recall 🎲"
    }

    private fun getIntentData() {
        classroomId = intent.getIntExtra("classroom_id", 0)
        staffId = intent.getIntExtra("staff_id", 0)
        subjectId = intent.getIntExtra("subject_id", 0)
        subjectSubId = intent.getIntExtra("subject_sub_id", 0)
        lessonId = intent.getIntExtra("lesson_id", 0)
        staffLessonId = intent.getIntExtra("staff_lesson_id", 0)
        chapterId = intent.getIntExtra("chapter_id", 0)
        day = intent.getIntExtra("day", 0)
    }

    private fun setupClickListeners() {
        // Mirrors onKeyDown. From setup it closes the activity; from screens 1, 2 or 3 it returns
        // to setup, which also moves pickRun on so a reveal in progress shows nothing.
        backButton.setOnClickListener { view ->
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            when (currentScreen) {
                0 -> finish()
                else -> showSetupScreen()
            }
        }

        // Three cases: start a pick when students are loaded and none is running, reload when the
        // map is empty, and otherwise ignore the tap because a pick is already running.
        pickButton.setOnClickListener {
            if (!isPicking && rollToStudentMap.isNotEmpty()) {
                startPickingAnimation()
            } else if (rollToStudentMap.isEmpty()) {
                // Retry loading students
                loadClassData()
            }
        }

        // Tap result screen to go back to the setup screen
        resultContainer.setOnClickListener {
            if (currentScreen == 2) {
                showSetupScreen()
            }
        }

        // Tap animation screen to show result directly
        animationContainer.setOnClickListener {
            // Skips the rest of the flashing and goes straight to the final reveal. This works
            // only while the numbers are flashing; the reveal sets currentScreen to 3.
            if (currentScreen == 1 && isPicking) {
                showFinalResultWithProfessionalAnimation()
            }
        }
    }

    /**
     * Returns to a clean state for the next pick: clearing isPicking lets the button start again,
     * and incrementing pickRun makes any reveal still waiting on its animation or question fetch
     * stale.
     */
    private fun showSetupScreen() {
        currentScreen = 0
        setupContainer.visibility = View.VISIBLE
        animationContainer.visibility = View.GONE
        resultContainer.visibility = View.GONE
        isPicking = false
        pickRun++

        // Reset animation text appearance
        animatedRollNumber.alpha = 1.0f
        animatedRollNumber.scaleX = 1.0f
        animatedRollNumber.scaleY = 1.0f
        animatedRollNumber.rotation = 0f
        animatedRollNumber.elevation = 8f
    }

    private fun showAnimationScreen() {
        currentScreen = 1
        setupContainer.visibility = View.GONE
        animationContainer.visibility = View.VISIBLE
        resultContainer.visibility = View.GONE
    }

    /**
     * Sets currentScreen to 2 so that a tap on the result container returns to setup. The roll
     * shown is the one drawn at reveal time.
     */
    fun showResultScreen(rollNumber: Int, studentName: String, questionText: String) {
        currentScreen = 2
        setupContainer.visibility = View.GONE
        animationContainer.visibility = View.GONE
        resultContainer.visibility = View.VISIBLE

        rollNumberDisplay.text = rollNumber.toString()
        questionDisplay.text = questionText
        studentInfoDisplay.text = "$studentName  |  Roll No. $rollNumber"
    }

    /**
     * The button is disabled during the fetch so a second tap cannot start a parallel load. The
     * load ends with "Pick Student" when at least one valid roll exists, or "Retry" plus a toast
     * when none is found or fetchStudentList throws.
     */
    private fun loadClassData() {
        pickButton.text = "Loading..."
        pickButton.isEnabled = false

        lifecycleScope.launch {
            try {
                val students = fetchStudentList()
                studentList = students
                // Students with roll 0 are dropped. When roll numbers repeat, associateBy keeps
                // the last student in list order, so with two students whose roll_no is "09", key
                // 9 maps to the second.
                rollToStudentMap = students
                    .filter { it.rollNumber > 0 }
                    .associateBy { it.rollNumber }

                withContext(Dispatchers.Main) {
                    if (rollToStudentMap.isNotEmpty()) {
                        pickButton.isEnabled = true
                        pickButton.text = "Pick Student"
                        android.util.Log.d("RandomRecall", "Loaded ${students.size} students, ${rollToStudentMap.size} with valid roll numbers")
                    } else {
                        pickButton.text = "Retry"
                        pickButton.isEnabled = true
                        Toast.makeText(this@RandomRecallActivity, "No students found for this class", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@RandomRecallActivity, "Error loading students: ${e.message}", Toast.LENGTH_SHORT).show()
                    pickButton.text = "Retry"
                    pickButton.isEnabled = true
                }
            }
        }
    }

    /**
     * Returns the list only when the HTTP call succeeds and the body's message is exactly "pass".
     * Any other status or message gives an empty list, which loadClassData treats as no students.
     * Exceptions are logged and rethrown so the caller can show their message.
     */
    private suspend fun fetchStudentList(): List<RecallStudent> = withContext(Dispatchers.IO) {
        try {
            val response = RetrofitClient.apiService.getStudentList(classroomId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.message == "pass") {
                    val students = body.data
                    android.util.Log.d("RandomRecall", "Fetched ${students.size} students")
                    return@withContext students
                }
            }
            android.util.Log.e("RandomRecall", "Failed to fetch students: ${response.code()} - ${response.message()}")
            emptyList()
        } catch (e: Exception) {
            android.util.Log.e("RandomRecall", "Exception fetching students: ${e.message}")
            throw e
        }
    }

    /**
     * Never throws. A non-success status, a message other than "pass", a "pass" body with null
     * data, or any exception all give null, and the caller then uses getRandomFallbackQuestion.
     */
    suspend fun fetchQuestionForStudent(student: RecallStudent): RecallQuestion? = withContext(Dispatchers.IO) {
        try {
            // Every field comes from the intent except student_id, which comes from the chosen
            // student.
            val request = RecallApiRequest(
                classroom_id = classroomId,
                staff_id = staffId,
                subject_id = subjectId,
                subject_sub_id = subjectSubId,
                lesson_id = lessonId,
                staff_lesson_id = staffLessonId,
                chapter_id = chapterId,
                day = day,
                student_id = student.student_id
            )

            android.util.Log.d("RandomRecall", "Fetching question for student_id=${student.student_id} (roll=${student.roll_no}, name=${student.student_name})")
            val response = RetrofitClient.apiService.getRecallQuestion(request)

            if (response.isSuccessful) {
                val apiResponse = response.body()
                if (apiResponse?.message == "pass") {
                    android.util.Log.d("RandomRecall", "Got question from API successfully")
                    return@withContext apiResponse.data
                }
            }
            android.util.Log.d("RandomRecall", "Question API unavailable (${response.code()}), using fallback")
            null
        } catch (e: Exception) {
            android.util.Log.d("RandomRecall", "Question API exception: ${e.message}, using fallback")
            null
        }
    }

    /**
     * Flashes 40 random roll numbers through a Runnable that reposts itself on the main looper,
     * then hands off to the reveal. The flashed numbers are only visual; the reveal draws its own
     * roll.
     */
    private fun startPickingAnimation() {
        if (rollToStudentMap.isEmpty()) return

        isPicking = true
        showAnimationScreen()

        // The keys are copied once, so the flashing draws from a fixed list even if loadClassData
        // replaces the map meanwhile.
        val rollNumbers = rollToStudentMap.keys.toList()
        var animationCount = 0
        val totalAnimations = 40
        val animationSpeed = 100L

        val handler = android.os.Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                // The loop also stops when the screen is no longer the animation screen. Back or
                // the back button sets currentScreen to 0, so a pick the user left does not go on
                // to reveal a result; a tap that starts the reveal sets it to 3.
                if (animationCount < totalAnimations && currentScreen == 1) {
                    val randomRoll = rollNumbers[Random.nextInt(rollNumbers.size)]
                    animatedRollNumber.text = randomRoll.toString()

                    // Short pulse animation
                    animatedRollNumber.animate()
                        .scaleX(1.15f)
                        .scaleY(1.15f)
                        .setDuration(50)
                        .withEndAction {
                            animatedRollNumber.animate()
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .setDuration(50)
                                .start()
                        }
                        .start()

                    // Random rotation for dynamic effect
                    val randomRotation = Random.nextFloat() * 20f - 10f
                    animatedRollNumber.animate()
                        .rotation(randomRotation)
                        .setDuration(100)
                        .start()

                    // Random text color
                    val colors = arrayOf("#FFFFFF", "#E3F2FD", "#F3E5F5", "#E8F5E8", "#FFF3E0")
                    val randomColor = colors[Random.nextInt(colors.size)]
                    animatedRollNumber.setTextColor(android.graphics.Color.parseColor(randomColor))

                    // Elevation change for depth effect
                    val randomElevation = Random.nextFloat() * 8f + 8f
                    animatedRollNumber.elevation = randomElevation

                    animationCount++

                    // Delay shrinks as the animation progresses, never below 40 ms
                    val delay = if (animationCount < 15) {
                        animationSpeed + 20
                    } else if (animationCount < 30) {
                        animationSpeed
                    } else {
                        animationSpeed - 30
                    }

                    handler.postDelayed(this, delay.coerceAtLeast(40))
                } else if (currentScreen == 1) {
                    showFinalResultWithProfessionalAnimation()
                }
            }
        })
    }

    /**
     * Entered either at the end of the flashing or from a tap on the animation container. Setting
     * currentScreen to 3 ends the flashing loop, and taking a new pickRun value makes any older
     * reveal's pending result stale. The chained steps run 300 + 200 + 400 + 300 ms of animation
     * plus a 200 ms pause, about 1.4 s, before the sound plays and the question is fetched.
     */
    fun showFinalResultWithProfessionalAnimation() {
        currentScreen = 3
        val run = ++pickRun
        val rollNumbers = rollToStudentMap.keys.toList()
        // The winner is drawn here, independent of whichever number was flashing last, and it is
        // looked up in the same map straight away.
        val selectedRoll = rollNumbers[Random.nextInt(rollNumbers.size)]
        val selectedStudentObj = rollToStudentMap[selectedRoll]

        // Final selection animation
        animatedRollNumber.animate()
            .scaleX(1.8f)
            .scaleY(1.8f)
            .rotation(0f)
            .setDuration(300)
            .withEndAction {
                animatedRollNumber.animate()
                    .alpha(0.3f)
                    .setDuration(200)
                    .withEndAction {
                        // The text is swapped while the view is faded to 0.3 alpha, which hides
                        // the change before the zoom back to full opacity.
                        animatedRollNumber.text = selectedRoll.toString()
                        animatedRollNumber.setTextColor(android.graphics.Color.WHITE)

                        animatedRollNumber.animate()
                            .alpha(1.0f)
                            .scaleX(2.2f)
                            .scaleY(2.2f)
                            .setDuration(400)
                            .withEndAction {
                                animatedRollNumber.animate()
                                    .scaleX(1.0f)
                                    .scaleY(1.0f)
                                    .setDuration(300)
                                    .withEndAction {
                                        // Short pause then fetch question and show result
                                        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                                            playProfessionalSelectionSound()

                                            lifecycleScope.launch {
                                                // When no student object is found, the result uses
                                                // "Roll No. N" in place of a name.
                                                val name = selectedStudentObj?.student_name?.trim() ?: "Roll No. $selectedRoll"

                                                // Try to fetch question from API, fall back to local
                                                val question = if (selectedStudentObj != null) {
                                                    // selectedStudent is set before the network call, so
                                                    // it holds the chosen student even when the fetch
                                                    // fails.
                                                    selectedStudent = selectedStudentObj
                                                    fetchQuestionForStudent(selectedStudentObj)
                                                } else {
                                                    null
                                                }

                                                val questionText = question?.question_text ?: getRandomFallbackQuestion()

                                                withContext(Dispatchers.Main) {
                                                    // Drops the result if pickRun has moved on during
                                                    // the animation or the fetch, meaning the user went
                                                    // back to setup or another reveal started. isPicking
                                                    // is then left as showSetupScreen set it.
                                                    if (run != pickRun) return@withContext
                                                    showResultScreen(selectedRoll, name, questionText)
                                                    isPicking = false

                                                    Toast.makeText(
                                                        this@RandomRecallActivity,
                                                        "✨ Selected: $name",
                                                        Toast.LENGTH_LONG
                                                    ).show()
                                                }
                                            }
                                        }, 200)
                                    }
                                    .start()
                            }
                            .start()
                    }
                    .start()
            }
            .start()
    }

    /**
     * Plays two system click effects 100 ms apart. Any failure is only logged, so the reveal goes
     * on without sound.
     */
    private fun playProfessionalSelectionSound() {
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

            audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD)

            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK)
            }, 100)

        } catch (e: Exception) {
            android.util.Log.e("RandomRecallActivity", "Error playing selection sound: ${e.message}")
        }
    }

    /**
     * Handles the hardware back key like the on-screen back button. Returning true stops the
     * default handling, which would finish the activity from any screen.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                when (currentScreen) {
                    0 -> finish()
                    else -> showSetupScreen()
                }
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Sends a broadcast with a fixed action and no extras whenever the activity is destroyed, so
     * other components can react to the screen closing.
     */
    override fun onDestroy() {
        super.onDestroy()
        sendBroadcast(Intent("ai.zalrovo.board.RANDOM_RECALL_CLOSED"))
    }
}
