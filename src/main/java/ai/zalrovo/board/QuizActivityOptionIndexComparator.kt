package ai.zalrovo.board

import ai.zalrovo.board.models.Option

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Sorts answer options ascending by their index. */
class QuizActivityOptionIndexComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Each element is cast to Option, and any other type throws ClassCastException.
        return compareValues((a as Option).index, (b as Option).index)
    }
}
