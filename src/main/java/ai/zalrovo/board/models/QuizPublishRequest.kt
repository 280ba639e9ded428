package ai.zalrovo.board.models

import java.io.Serializable

/**
 * Data class for quiz publish request
 */
data class QuizPublishRequest(
    val id: Int,
    val staffId: Int,
    val clrId: Int,
    val subId: Int,
    val subSubId: Int,
    val chpId: Int,
    val pubDate: String
) : Serializable
