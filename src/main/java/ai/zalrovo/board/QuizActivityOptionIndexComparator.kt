package ai.zalrovo.board

import ai.zalrovo.board.models.Option

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Sorts answer options ascending by their index. */
class QuizActivityOptionIndexComparator<T> : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        // Each element is cast to Option, and any other type throws ClassCastException.
        return compareValues((o as Option).index, (o1 as Option).index)
    }
}
