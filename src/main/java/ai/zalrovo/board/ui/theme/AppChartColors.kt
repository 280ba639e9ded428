package ai.zalrovo.board.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Series colors for charts, in Chart1..Chart8 order.
 */
data class AppChartColors(
    val series: List<Color> = listOf(Chart1, Chart2, Chart3, Chart4, Chart5, Chart6, Chart7, Chart8),
)
