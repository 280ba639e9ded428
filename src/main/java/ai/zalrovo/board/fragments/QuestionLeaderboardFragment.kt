/*
 * Renders the results for one quiz question as a numbered list in a LinearLayout, themed by the
 * shared isDarkTheme preference, and forwards button taps to a listener. The quiz and results
 * travel in the arguments bundle, so they survive recreation. The listener is only a field, so
 * onCreate rebuilds it from the host activity when it is missing.
 */
package ai.zalrovo.board.fragments

import ai.zalrovo.board.OnlineQuizActivity
import ai.zalrovo.board.OnlineQuizLeaderboardListener
import ai.zalrovo.board.R
import ai.zalrovo.board.models.Quiz
import ai.zalrovo.board.models.QuizResultsResponse
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * Question leaderboard: the students who answered one question, those who got it right first (each
 * group in the order the results list them), with Next Question and End Quiz.
 */
class QuestionLeaderboardFragment : Fragment() {

    interface QuestionLeaderboardListener {
        fun onNextQuestionClicked(quizId: Int)
        fun onEndQuizClicked()
    }

    private lateinit var quiz: Quiz
    private var results: QuizResultsResponse? = null
    private var listener: QuestionLeaderboardListener? = null

    companion object {
        fun newInstance(
            quiz: Quiz,
            results: QuizResultsResponse,
            listener: QuestionLeaderboardListener
        ): QuestionLeaderboardFragment {
            return QuestionLeaderboardFragment().apply {
                arguments = Bundle().apply {
                    // Both go in as Serializable, so Quiz and QuizResultsResponse must be
                    // Serializable for the Bundle.
                    putSerializable("quiz", quiz)
                    putSerializable("results", results)
                }
                this.listener = listener
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or wrongly typed quiz fails here with IllegalArgumentException; results may be
        // absent and then show as no responses.
        quiz = arguments?.getSerializable("quiz") as? Quiz
            ?: throw IllegalArgumentException("Quiz required")
        results = arguments?.getSerializable("results") as? QuizResultsResponse
        // Recreated by the system (e.g. after a rotation), it has no listener: the host activity's.
        if (listener == null) listener = (activity as? OnlineQuizActivity)?.let { OnlineQuizLeaderboardListener(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val isDarkTheme = requireContext().getSharedPreferences("FloatingWidgetPrefs", Context.MODE_PRIVATE)
            .getBoolean("isDarkTheme", true)
        val inkColor = if (isDarkTheme) Color.parseColor("#F5F4EF") else Color.parseColor("#1A1915")
        val view = inflater.inflate(R.layout.fragment_question_leaderboard, container, false)
        view.setBackgroundColor(if (isDarkTheme) Color.parseColor("#1A1915") else Color.parseColor("#F5F4EF"))

        view.findViewById<TextView>(R.id.leaderboardTitle).apply {
            text = "Question ${quiz.questionNumber} of ${quiz.totalQuestions}"
            setTextColor(inkColor)
        }
        view.findViewById<TextView>(R.id.questionText).apply {
            text = quiz.questionText
            setTextColor(inkColor)
        }

        val container = view.findViewById<LinearLayout>(R.id.leaderboardContainer)
        // Booleans sort with true after false, so descending puts correct answers first, and the
        // stable sort keeps each group's order. For example, A wrong, B correct, C correct gives
        // 1. B ✔, 2. C ✔, 3. A ✘.
        val students = (results?.data?.students ?: emptyList())
            .sortedByDescending { it.result.equals("Correct", ignoreCase = true) }
        if (students.isEmpty()) {
            container.addView(TextView(requireContext()).apply {
                text = "No responses"
                setTextColor(inkColor)
                textSize = 18f
            })
        }
        students.forEachIndexed { index, student ->
            val correct = student.result.equals("Correct", ignoreCase = true)
            container.addView(TextView(requireContext()).apply {
                // A blank name falls back to the id, so id 7 shows as Student 7.
                val name = student.student_name.ifBlank { "Student ${student.student_id}" }
                text = "${index + 1}. $name ${if (correct) "✔" else "✘"}"
                setTextColor(if (correct) Color.parseColor("#4CAF50") else inkColor)
                textSize = 18f
            })
        }

        view.findViewById<Button>(R.id.nextQuestionButton).setOnClickListener {
            // With no listener, for example when the host isn't an OnlineQuizActivity, both
            // buttons do nothing.
            listener?.onNextQuestionClicked(quiz.quizId)
        }
        view.findViewById<Button>(R.id.endQuizButton).setOnClickListener {
            listener?.onEndQuizClicked()
        }
        return view
    }
}
