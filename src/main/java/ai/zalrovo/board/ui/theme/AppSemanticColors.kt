package ai.zalrovo.board.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Status colors (success, warning, error, info), each with its tinted background.
 */
data class AppSemanticColors(
    val success: Color = Success,
    val successBg: Color = SuccessBg,
    val warn: Color = Warn,
    val warnBg: Color = WarnBg,
    val error: Color = ErrorRed,
    val errorBg: Color = ErrorBg,
    val info: Color = InfoBlue,
    val infoBg: Color = InfoBg,
)
