/*
 * Groups chapter and topic ids, indices and names; numbers default to 0, names to null.
 */
package ai.zalrovo.board.models

data class NamesDict(
    val chapter_index: Int = 0,
    val chapter_id: Int = 0,
    val chapter_name: String? = null,
    val pub_chap_name: String? = null,
    val icc_day: Int = 0,
    val topic_index: Int = 0,
    val topic_id: Int = 0,
    val topic_name: String? = null
)
