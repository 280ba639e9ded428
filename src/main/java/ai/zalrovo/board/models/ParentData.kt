/*
 * Wraps a single optional parent id that defaults to null.
 */
package ai.zalrovo.board.models

data class ParentData(
    val parent_id : Int? = null
    )
