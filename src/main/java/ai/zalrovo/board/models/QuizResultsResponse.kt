/*
 * Envelope pairing required quiz results data with a message, timestamp and a status code
 * defaulting to 200.
 */
package ai.zalrovo.board.models

import java.io.Serializable

data class QuizResultsResponse(
    val message: String = "",
    val data: QuizResultsData,
    val statusCode: Int = 200,
    val timestamp: String = ""
) : Serializable
