/*
 * Shows one question's results from the Quiz and QuizResultsResponse passed as arguments. It shows
 * a title with the answered and correct counts, the question, and one fading row per option with
 * how many students picked it. Title and question colors follow the dark-theme flag the widget
 * stores. A fixed time after creation it calls onResultsFinished, and End Session calls
 * onEndSessionClicked; without a listener both do nothing.
 */
package ai.zalrovo.board.fragments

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
 * ResultsFragment: Shows one question's results, the answers counted per option with the correct
 * one marked, and an End Session button.
 */
class ResultsFragment : Fragment() {

    private var listener: ResultsListener? = null

    /** Both have defaults, so a listener overrides only what it handles. */
    interface ResultsListener {
        fun onResultsFinished() {}
        fun onEndSessionClicked() {}
    }

    companion object {
        private const val ARG_QUIZ = "quiz"
        private const val ARG_RESULTS = "results"
        /**
         * Milliseconds before onResultsFinished. With five options, the last row starts fading at
         * 600 ms and is fully shown at 1200 ms, before this fires.
         */
        private const val RESULTS_ANIMATION_DURATION = 1500L

        /**
         * The listener is kept on this instance only, like OnlineQuizResultsFragment's, so a
         * fragment the system recreates has none.
         */
        fun newInstance(quiz: Quiz, results: QuizResultsResponse, listener: ResultsListener) =
            ResultsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_QUIZ, quiz)
                    putSerializable(ARG_RESULTS, results)
                }
                this.listener = listener
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_results, container, false)
        // Both casts throw if the fragment was built without newInstance's arguments, because a
        // null value is not a Quiz.
        val quiz = arguments?.getSerializable(ARG_QUIZ) as Quiz
        val results = arguments?.getSerializable(ARG_RESULTS) as QuizResultsResponse
        // Defaults to dark when the preference was never written.
        val isDark = requireActivity().getSharedPreferences("FloatingWidgetPrefs", Context.MODE_PRIVATE)
            .getBoolean("isDarkTheme", true)
        val textColor = if (isDark) Color.parseColor("#F5F4EF") else Color.parseColor("#1A1915")

        // A student is counted under the option whose index they picked.
        val students = results.data.students ?: emptyList()
        // Matched ignoring case, so "correct" and "CORRECT" both count; any other result counts
        // only toward the answered total.
        val correctCount = students.count { it.result.equals("Correct", ignoreCase = true) }
        view.findViewById<TextView>(R.id.resultsTitle).apply {
            text = "Results: ${students.size} answered, $correctCount correct"
            setTextColor(textColor)
        }
        view.findViewById<TextView>(R.id.questionText).apply {
            text = quiz.questionText
            setTextColor(textColor)
        }

        val barGraphContainer = view.findViewById<LinearLayout>(R.id.barGraphContainer)
        quiz.options.forEachIndexed { position, option ->
            val count = students.count { it.selected_option == option.index }
            val row = TextView(requireContext()).apply {
                // 'A' + position letters rows by list place, so the third option reads "C. …";
                // isCorrect == 1 adds the check mark and the green background.
                text = "${'A' + position}. ${option.text}: $count${if (option.isCorrect == 1) "  ✓" else ""}"
                textSize = 24f
                setTextColor(Color.WHITE)
                setPadding(24, 16, 24, 16)
                setBackgroundColor(Color.parseColor(if (option.isCorrect == 1) "#2E7D32" else "#455A64"))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { setMargins(0, 8, 0, 8) }
                alpha = 0f
                // Rows fade in one after another, each starting 150 ms after the one before.
                animate().alpha(1f).setDuration(600).setStartDelay(position * 150L).start()
            }
            barGraphContainer.addView(row)
        }

        view.findViewById<Button>(R.id.endSessionButton).setOnClickListener { listener?.onEndSessionClicked() }
        view.postDelayed({ listener?.onResultsFinished() }, RESULTS_ANIMATION_DURATION)
        return view
    }
}
