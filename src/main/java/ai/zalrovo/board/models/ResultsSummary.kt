package ai.zalrovo.board.models

import java.io.Serializable

// Summary statistics for results display
data class ResultsSummary(
    val totalResponses: Int,
    val correctResponses: Int,
    val responsesByOption: Map<Int, Int>, // option index -> count
    val participationRate: Float,
    val averageResponseTime: Float = 0f
) : Serializable
