package ai.zalrovo.board.fragments

import ai.zalrovo.board.R
import ai.zalrovo.board.models.Quiz
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

class QuizQuestionFragment : Fragment() {

    private lateinit var quiz: Quiz
    private lateinit var questionText: TextView
    private lateinit var optionsContainer: LinearLayout
    private lateinit var questionCounter: TextView
    private lateinit var timeDisplay: TextView

    companion object {
        private const val ARG_QUIZ = "quiz"

        fun newInstance(quiz: Quiz): QuizQuestionFragment {
            val fragment = QuizQuestionFragment()
            val args = Bundle()
            args.putSerializable(ARG_QUIZ, quiz)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments survive fragment recreation, so the quiz comes back after a configuration
        // change. Creating the fragment without newInstance, or with a non-Quiz value, fails here
        // instead of later in onCreateView.
        quiz = arguments?.getSerializable(ARG_QUIZ) as? Quiz
            ?: throw IllegalArgumentException("Quiz required")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The lateinit views are assigned only here. showOptions and setupQuestionDisplay
        // therefore work only after onCreateView has run. An earlier call throws, and their catch
        // blocks log it.
        val view = inflater.inflate(R.layout.fragment_quiz_question, container, false)

        // Initialize views
        questionText = view.findViewById(R.id.questionText)
        optionsContainer = view.findViewById(R.id.optionsContainers)
        questionCounter = view.findViewById(R.id.questionCounters)
        timeDisplay = view.findViewById(R.id.timeDisplay)

        // ✅ NO COUNTERS - Just setup question text with animation
        setupQuestionDisplay()

        return view
    }

    private fun setupQuestionDisplay() {
        try {
            // ✅ Setup question text
            questionText.text = quiz.questionText

            // ✅ Hide question text until it fades in; hide counters entirely
            questionText.alpha = 0f
            questionCounter.visibility = View.GONE
            questionCounter.alpha = 0f
            // These params are built with zero width and height as well as GONE, so the hidden
            // counter takes no room either way.
            questionCounter.layoutParams = LinearLayout.LayoutParams(0, 0) // Remove space

            timeDisplay.visibility = View.GONE
            timeDisplay.alpha = 0f
            timeDisplay.layoutParams = LinearLayout.LayoutParams(0, 0) // Remove space

            // ✅ Fade in question text
            val fadeInQuestion = ObjectAnimator.ofFloat(questionText, "alpha", 0f, 1f).apply {
                duration = 800
                interpolator = DecelerateInterpolator()
            }
            fadeInQuestion.start()

            Log.d("QuizQuestionFragment", "📊 Question setup complete - Question ${quiz.questionNumber} (NO COUNTERS ON SCREEN)")

        } catch (e: Exception) {
            Log.e("QuizQuestionFragment", "Error setting up question display: ${e.message}", e)
            // ✅ Fallback - show basic question without counters
            questionText.text = quiz.questionText
            questionCounter.visibility = View.GONE
            timeDisplay.visibility = View.GONE
        }
    }

    fun showOptions() {
        try {
            optionsContainer.visibility = View.VISIBLE
            // Clearing first means a repeated call rebuilds the cards instead of appending a
            // second set.
            optionsContainer.removeAllViews()

            val colors = if (quiz.type == "TrueFalse") {
                listOf(
                    Color.parseColor("#1B5E20"), // Green - True
                    Color.parseColor("#B71C1C")  // Red - False
                )
            } else {
                listOf(
                    Color.parseColor("#0D47A1"), // Blue - A
                    Color.parseColor("#E65100"), // Orange - B
                    Color.parseColor("#C62828"), // Red - C
                    Color.parseColor("#2E7D32")  // Green - D
                )
            }

            // ✅ Create option cards
            quiz.options.forEachIndexed { index, option ->
                val optionCard = createTVOptimizedOptionCard(option.text, colors[index % colors.size], index)
                optionsContainer.addView(optionCard)

                // ✅ Start hidden and below, then fade and slide in with a staggered delay
                optionCard.alpha = 0f
                // The offset is in pixels, not dp, so the slide distance looks shorter on denser
                // screens.
                optionCard.translationY = 100f

                val fadeIn = ObjectAnimator.ofFloat(optionCard, "alpha", 0f, 1f)
                val slideUp = ObjectAnimator.ofFloat(optionCard, "translationY", 100f, 0f)

                val animatorSet = AnimatorSet().apply {
                    playTogether(fadeIn, slideUp)
                    duration = 600
                    // Each card starts 150 ms after the previous one. With four options, D starts
                    // at 450 ms and finishes at 1050 ms.
                    startDelay = (index * 150L)
                    interpolator = DecelerateInterpolator()
                }
                animatorSet.start()
            }

            Log.d("QuizQuestionFragment", "📊 Options displayed for Question ${quiz.questionNumber} (no numbers shown on screen)")

        } catch (e: Exception) {
            Log.e("QuizQuestionFragment", "Error showing options: ${e.message}", e)
        }
    }

    private fun createTVOptimizedOptionCard(text: String, color: Int, index: Int): CardView {
        // This throws when the fragment is detached; showOptions catches and logs it.
        val context = requireContext()

        return CardView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // Margins, padding and marginEnd here are raw pixels, unlike badgeSize, which is
                // scaled by density.
                setMargins(32, 24, 32, 24) // ✅ Large margins for TV viewing
            }
            radius = 20f // ✅ Rounded cards for TV
            elevation = 12f // ✅ Elevation for visual separation
            setCardBackgroundColor(color)

            // ✅ TV-FRIENDLY: Make cards focusable for TV remote navigation
            isClickable = true
            // Focusable cards let a D-pad move between options. The focus listener below grows the
            // focused card to 1.05 scale.
            isFocusable = true

            // ✅ TV-SPECIFIC: Focus highlight animation
            setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    // Scale up when focused (for TV remote)
                    view.animate()
                        .scaleX(1.05f)
                        .scaleY(1.05f)
                        .setDuration(200)
                        .start()
                } else {
                    // Scale back to normal
                    view.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(200)
                        .start()
                }
            }

            val layout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(40, 32, 40, 32) // ✅ Large padding for TV
                gravity = Gravity.CENTER_VERTICAL
            }

            // ✅ Container for the option letter badge
            val badgeLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginEnd = 40 // ✅ Spacing between badge and option text
                }
            }

            // At density 2.0 this gives 96 px, and at 1.5 it gives 72 px.
            val badgeSize = (48 * resources.displayMetrics.density).toInt() // ✅ 48dp

            val badge = TextView(context).apply {
                // ✅ SIMPLE: Just A, B, C, D (no display numbers!)
                this.text = when (index) {
                    0 -> "A" // Just "A"
                    1 -> "B" // Just "B"
                    2 -> "C" // Just "C"
                    3 -> "D" // Just "D"
                    else -> ('A' + index).toString() // Just the letter
                }
                setTextColor(Color.WHITE)
                textSize = 36f // ✅ 36sp for big letters
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER

                // ✅ Circular background
                background = createPerfectTVCircleBackground()

                // ✅ Centering for the letter
                includeFontPadding = false
                setPadding(0, 0, 0, 0)

                // ✅ Shadow for TV display
                setShadowLayer(4f, 2f, 2f, Color.parseColor("#80000000"))

                // Width and height are equal, which is what makes the OVAL background a circle
                // rather than an ellipse.
                layoutParams = LinearLayout.LayoutParams(badgeSize, badgeSize) // ✅ 48dp diameter = 24dp radius
            }
            badgeLayout.addView(badge)

            // ✅ Large, readable option text
            val optionText = TextView(context).apply {
                this.text = text
                setTextColor(Color.WHITE)
                textSize = 28f
                typeface = Typeface.DEFAULT_BOLD
                // Zero width with weight 1 gives the text all space left after the badge, so long
                // options wrap instead of pushing the badge off the card.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )

                // ✅ Line spacing for readability
                setLineSpacing(8f, 1.3f)

                // ✅ Shadow for better contrast
                setShadowLayer(4f, 2f, 2f, Color.parseColor("#80000000"))

                // ✅ At most three lines, ellipsized at the end
                maxLines = 3
                ellipsize = android.text.TextUtils.TruncateAt.END
            }

            layout.addView(badgeLayout)
            layout.addView(optionText)
            addView(layout)

            // ✅ Press feedback: shrink on touch down, restore on release or cancel
            setOnTouchListener { view, event ->
                when (event.action) {
                    // Returning true on ACTION_DOWN is required to receive the later UP or CANCEL.
                    // Because every one of these events is consumed, the card's default touch
                    // handling never fires a click by itself.
                    android.view.MotionEvent.ACTION_DOWN -> {
                        AnimatorSet().apply {
                            playTogether(
                                ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.92f),
                                ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.92f)
                            )
                            duration = 150L
                        }.start()
                        true
                    }
                    android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> {
                        AnimatorSet().apply {
                            playTogether(
                                ObjectAnimator.ofFloat(view, "scaleX", 0.92f, 1.0f),
                                ObjectAnimator.ofFloat(view, "scaleY", 0.92f, 1.0f)
                            )
                            duration = 150L
                        }.start()
                        // Only ACTION_UP counts as a selection. A cancelled gesture, such as a
                        // scroll stealing the touch, restores the scale without clicking.
                        if (event.action == android.view.MotionEvent.ACTION_UP) {
                            // This is the only path by which a touch reaches any click listener
                            // set on the card.
                            view.performClick()
                        }
                        true
                    }
                    else -> false
                }
            }
        }
    }

    private fun createPerfectTVCircleBackground(): android.graphics.drawable.GradientDrawable {
        return android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.OVAL // ✅ FORCE: Perfect circle
            setColor(Color.parseColor("#CC000000")) // ✅ High contrast dark background
            // Stroke width is in pixels.
            setStroke(6, Color.parseColor("#AAAAAA")) // ✅ Gray stroke for visibility
        }
    }

    fun updateTimeDisplay(remainingSeconds: Int) {
        try {
            // ✅ Time display is hidden; the update is only logged
            Log.d("QuizQuestionFragment", "⏰ Time updated: ${remainingSeconds}s for Question ${quiz.questionNumber} (hidden from screen)")

        } catch (e: Exception) {
            Log.e("QuizQuestionFragment", "Error updating time display: ${e.message}", e)
        }
    }

    // ✅ Method to update question counter without showing on screen
    fun updateQuestionCounter(currentQuestion: Int, totalQuestions: Int) {
        // As with the time update, this only logs. An uninitialized quiz is not touched here, so
        // this can run at any point in the lifecycle.
        try {
            // ✅ COMPLETELY HIDDEN: No counter shown anywhere on screen
            // Question numbers are completely removed from body UI
            Log.d("QuizQuestionFragment", "📊 Question counter: Question $currentQuestion (completely hidden from screen, shown in title only)")

        } catch (e: Exception) {
            Log.e("QuizQuestionFragment", "Error updating question counter: ${e.message}", e)
        }
    }
}
