/*
 * Immutable chapter record; both names and topic_data may be null, and topic elements are untyped.
 */
package ai.zalrovo.board.models

data class ChapterData(
    val chapter_id: Int,
    val staff_id: Int,
    val chapter_name: String?,
    val pub_chap_name: String?,
    val day: Int,
    val prep_percentage: Float,
    val topic_data: List<Any>?
)
