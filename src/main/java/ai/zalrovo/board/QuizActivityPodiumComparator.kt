package ai.zalrovo.board

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Sorts numeric values in descending order (podium order). */
class QuizActivityPodiumComparator<T> : Comparator<T> {
    /**
     * Descending order for Number values. Values are truncated to Int, so 2.9 and 2.1 tie.
     */
    override fun compare(a: T, b: T): Int {
        // Arguments are swapped to sort descending: 90 comes before 75.
        return compareValues((b as Number).toInt(), (a as Number).toInt())
    }
}
