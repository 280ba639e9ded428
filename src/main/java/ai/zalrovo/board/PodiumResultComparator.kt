package ai.zalrovo.board

// Orders numeric values from highest to lowest.
private class PodiumResultComparator<T> : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        // toInt truncates fractions, so 2.9 and 2.1 compare equal; non-Number values throw.
        return compareValues((o1 as Number).toInt(), (o as Number).toInt())
    }
}
