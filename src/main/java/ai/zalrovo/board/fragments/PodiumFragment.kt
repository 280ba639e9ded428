/*
 * Shows the top three quiz results as animated podium cards, with a footer giving how many
 * students took part. newInstance stores the ranked name and score pairs and the student count in
 * the arguments. onCreateView reads them back, fills each card through formatRankDisplay and
 * formatScoreDisplay, sets the footer and starts the entry animation. The list is taken as already
 * ranked, so index 0 is shown as first place. The close button finishes the host activity, and
 * when that activity is a QuizActivity it first cancels its pending podium dismissal.
 */
package ai.zalrovo.board.fragments

import ai.zalrovo.board.QuizActivity
import ai.zalrovo.board.R
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.io.Serializable

/**
 * PodiumFragment: Shows the top three winners with their scores.
 */
class PodiumFragment : Fragment() {

    companion object {
        private const val ARG_PODIUM_RESULTS = "podium_results"
        private const val ARG_TOTAL_STUDENTS = "total_students"

        /**
         * The list is stored as a Serializable, so it must be a list class that implements
         * Serializable or the cast throws; Kotlin's Pair serializes when its String and Int parts
         * do.
         */
        fun newInstance(podiumResults: List<Pair<String, Int>>, totalStudents: Int = 0) =
            PodiumFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_PODIUM_RESULTS, podiumResults as Serializable)
                    putInt(ARG_TOTAL_STUDENTS, totalStudents)
                }
            }

        /**
         * A call with only the list resolves to this overload, which sends a count of 0, so the
         * footer shows the generic completion text.
         */
        fun newInstance(podiumResults: List<Pair<String, Int>>) =
            newInstance(podiumResults, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_podium, container, false)

        // A missing or differently typed argument gives an empty list, and every card then shows
        // its N/A placeholder; the generic cast is unchecked, so element types are not verified
        // here.
        val podiumResults = arguments?.getSerializable(ARG_PODIUM_RESULTS) as? List<Pair<String, Int>> ?: emptyList()
        val totalStudents = arguments?.getInt(ARG_TOTAL_STUDENTS, 0) ?: 0

        Log.d("PodiumFragment", "🏆 Displaying podium with ${podiumResults.size} ranks and $totalStudents total students")

        // Debug log to confirm received data
        podiumResults.forEachIndexed { index, (name, score) ->
            val rank = index + 1
            Log.d("PodiumFragment", "🏆 Rank $rank: $name ($score points)")
        }

        bindPodiumData(view, podiumResults)
        updateFooterWithStudentCount(view, totalStudents)
        animatePodiumCards(view)

        // Close button
        val closeButton = view.findViewById<View>(R.id.closePodiumButton)
        closeButton?.setOnClickListener {
            Log.d("PodiumFragment", "❌ Close button clicked - Finishing Activity")

            // Cancel the auto-dismiss handler before finishing manually
            val activity = requireActivity()
            // The type check lets any other host activity be finished without that call.
            if (activity is QuizActivity) {
                activity.cancelPodiumDismiss()
            }

            // Close the activity
            activity.finish()
        }

        return view
    }

    /**
     * Each of the three slots is filled on its own through getOrNull, so a shorter list leaves the
     * missing slots on their N/A and 0 points text, and entries past the third are ignored.
     * Example: [(A, 5), (B, 3)] gives 1st: A with 5 points, 2nd: B with 3 points, and 3rd: N/A
     * with 0 points.
     */
    private fun bindPodiumData(view: View, podiumResults: List<Pair<String, Int>>) {
        // 🥇 First Place
        val firstPlace = podiumResults.getOrNull(0)
        view.findViewById<TextView>(R.id.firstPlaceName).text =
            if (firstPlace != null) {
                formatRankDisplay(1, firstPlace.first, firstPlace.second)
            } else {
                "1st: N/A"
            }
        view.findViewById<TextView>(R.id.firstPlaceScore).text =
            if (firstPlace != null) {
                formatScoreDisplay(firstPlace.second, firstPlace.first) // Passes name for context
            } else {
                "0 points"
            }

        // 🥈 Second Place
        val secondPlace = podiumResults.getOrNull(1)
        view.findViewById<TextView>(R.id.secondPlaceName).text =
            if (secondPlace != null) {
                formatRankDisplay(2, secondPlace.first, secondPlace.second)
            } else {
                "2nd: N/A"
            }
        view.findViewById<TextView>(R.id.secondPlaceScore).text =
            if (secondPlace != null) {
                formatScoreDisplay(secondPlace.second, secondPlace.first) // Passes name for context
            } else {
                "0 points"
            }

        // 🥉 Third Place
        val thirdPlace = podiumResults.getOrNull(2)
        view.findViewById<TextView>(R.id.thirdPlaceName).text =
            if (thirdPlace != null) {
                formatRankDisplay(3, thirdPlace.first, thirdPlace.second)
            } else {
                "3rd: N/A"
            }
        view.findViewById<TextView>(R.id.thirdPlaceScore).text =
            if (thirdPlace != null) {
                formatScoreDisplay(thirdPlace.second, thirdPlace.first) // Passes name for context
            } else {
                "0 points"
            }
    }

    /**
     * Zero gets a neutral completion message, one gets singular wording, and every other count
     * goes to the plural branch; for example -1 gives 🎉 -1 students participated! 🎉.
     */
    private fun updateFooterWithStudentCount(view: View, totalStudents: Int) {
        val footerView = view.findViewById<TextView>(R.id.podiumFooter)

        val footerText = when (totalStudents) {
            0 -> {
                Log.d("PodiumFragment", "🏆 No students participated")
                "🎉 Quiz session completed! 🎉"
            }
            1 -> {
                Log.d("PodiumFragment", "🏆 1 student participated")
                "🎉 1 student participated! 🎉"
            }
            else -> {
                Log.d("PodiumFragment", "🏆 $totalStudents students participated")
                "🎉 $totalStudents students participated! 🎉"
            }
        }

        footerView.text = footerText
        Log.d("PodiumFragment", "🏆 Footer updated: '$footerText'")
    }

    /**
     * Names containing No participants, Quiz ended or Try again are shown unchanged, as ordinary
     * names are. Only a No student marker is replaced, so rank 2 with No student found gives 2nd:
     * No one. bindPodiumData only passes ranks 1 to 3.
     */
    private fun formatRankDisplay(rank: Int, studentNames: String, score: Int): String {
        val rankSuffix = when (rank) {
            1 -> "1st"
            2 -> "2nd"
            3 -> "3rd"
            else -> "${rank}th"
        }

        // Check if we have valid student data
        return if (studentNames.contains("No participants") ||
            studentNames.contains("Quiz ended") ||
            studentNames.contains("Try again")) {
            "$rankSuffix: $studentNames"
        } else if (studentNames.contains("No student")) {
            "$rankSuffix: No one"
        } else {
            "$rankSuffix: $studentNames"
        }
    }

    /**
     * Checks the same markers as formatRankDisplay and in the same order, so a name holding both
     * markers, such as Quiz ended, No student, yields Session ended. Otherwise 1 gives 1 point, 7
     * gives 7 points and -2 gives -2 points.
     */
    private fun formatScoreDisplay(score: Int, studentNames: String): String {
        // If no valid student data, show appropriate message
        return if (studentNames.contains("No participants") ||
            studentNames.contains("Quiz ended") ||
            studentNames.contains("Try again")) {
            "Session ended"
        } else if (studentNames.contains("No student")) { // Check for explicit "No student" placeholder
            "No score"
        } else {
            // Singular 'point' for a score of 1
            when (score) {
                0 -> "0 points"
                1 -> "1 point"
                else -> "$score points"
            }
        }
    }

    /**
     * The cards are first moved 150 px down, hidden and shrunk to 80%. Each then returns to rest
     * over 800 ms, starting at 300, 600 and 900 ms. First place lands at 1100 ms and pulses to
     * 110% and back in two 300 ms steps, ending at 1700 ms, the moment third place settles. All
     * three card ids must exist in the layout, because the results are used without null checks.
     */
    private fun animatePodiumCards(view: View) {
        val firstPlaceCard = view.findViewById<View>(R.id.firstPlaceCard)
        val secondPlaceCard = view.findViewById<View>(R.id.secondPlaceCard)
        val thirdPlaceCard = view.findViewById<View>(R.id.thirdPlaceCard)

        // Start with cards below screen and invisible
        val cards = listOf(firstPlaceCard, secondPlaceCard, thirdPlaceCard)
        cards.forEach { card ->
            card.translationY = 150f
            card.alpha = 0f
            card.scaleX = 0.8f
            card.scaleY = 0.8f
        }

        // Animate with staggered timing
        // First place gets special animation timing
        firstPlaceCard.animate()
            .translationY(0f)
            .alpha(1f)
            .scaleX(1.0f)
            .scaleY(1.0f)
            .setDuration(800)
            .setStartDelay(300)
            .withEndAction {
                // Special celebration animation for winner
                firstPlaceCard.animate()
                    .scaleX(1.1f)
                    .scaleY(1.1f)
                    .setDuration(300)
                    .withEndAction {
                        // This is chained in the end action so the shrink back starts only after
                        // the grow has finished.
                        firstPlaceCard.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(300)
                            .start()
                    }
                    .start()
            }
            .start()

        // Second place with delay
        secondPlaceCard.animate()
            .translationY(0f)
            .alpha(1f)
            .scaleX(1.0f)
            .scaleY(1.0f)
            .setDuration(800)
            .setStartDelay(600)
            .start()

        // Third place with more delay
        thirdPlaceCard.animate()
            .translationY(0f)
            .alpha(1f)
            .scaleX(1.0f)
            .scaleY(1.0f)
            .setDuration(800)
            .setStartDelay(900)
            .start()
    }
}
