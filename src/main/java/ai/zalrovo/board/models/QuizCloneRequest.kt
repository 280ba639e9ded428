/*
 * Groups an id with a classroom_id into one Serializable value.
 */
package ai.zalrovo.board.models

import java.io.Serializable

data class QuizCloneRequest(
    val id: Int,
    val classroom_id: Int
) : Serializable
