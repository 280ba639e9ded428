/*
 * Pairs a list of lesson-plan items with an optional NamesDict; they default to an empty list and
 * null.
 */
package ai.zalrovo.board.models

data class LessonPlanResponse(
    val data: List<LessonPlanItem> = emptyList(),
    val names_dict: NamesDict? = null
)
