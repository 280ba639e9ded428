package ai.zalrovo.board

// Orders numeric values from highest to lowest.
private class PodiumResultComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // toInt truncates fractions, so 2.9 and 2.1 compare equal; non-Number values throw.
        return compareValues((b as Number).toInt(), (a as Number).toInt())
    }
}
