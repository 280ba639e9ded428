package ai.zalrovo.board.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The ring drawn around the focused element when the board is driven by a remote or keyboard.
 */
data class AppFocusTokens(
    val ring: Color = Accent500,
    val ringWidth: Dp = 3.dp,
)
