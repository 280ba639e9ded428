/*
 * Holds a ten-step Dp spacing scale, 4.dp to 128.dp.
 */
package ai.zalrovo.board.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Data class, so copy() can override single steps.
 */
data class AppSpacingTokens(
    val s1: Dp = 4.dp,
    val s2: Dp = 8.dp,
    val s3: Dp = 12.dp,
    val s4: Dp = 16.dp,
    val s5: Dp = 24.dp,
    val s6: Dp = 32.dp,
    val s7: Dp = 48.dp,
    val s8: Dp = 64.dp,
    val s9: Dp = 96.dp,
    val s10: Dp = 128.dp,
)
