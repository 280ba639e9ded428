/*
 * Defines the palette as top-level Compose Color constants: base tokens first, then named aliases
 * that reuse them.
 */
package ai.zalrovo.board.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Background tones; BgDeep shares its value with InkDefault, and InkInvert below matches BgPage.
 */
val BgPage = Color(0xFFF5F4EF)
val BgElev = Color(0xFFFAF9F5)
val BgSurface = Color(0xFFFFFFFF)
val BgTint = Color(0xFFF0EFE9)
val BgDeep = Color(0xFF1A1915)

val InkDefault = Color(0xFF1A1915)
val InkSoft = Color(0xFF3A3833)
val InkMuted = Color(0xFF6B6B6B)
val InkFaint = Color(0xFFA8A496)
val InkInvert = Color(0xFFF5F4EF)

/**
 * Accent ramp from 50 to 900; Accent500 holds the same value as Chart1.
 */
val Accent50 = Color(0xFFFBF1EC)
val Accent100 = Color(0xFFF5E6DF)
val Accent200 = Color(0xFFECCBBA)
val Accent300 = Color(0xFFE2AE93)
val Accent400 = Color(0xFFDC916D)
val Accent500 = Color(0xFFD97757)
val Accent600 = Color(0xFFC46444)
val Accent700 = Color(0xFFB85C3A)
val Accent800 = Color(0xFF8E4429)
val Accent900 = Color(0xFF5C2D1B)

val Hairline = Color(0xFFE8E7E2)
val HairlineStrong = Color(0xFFD7D4C7)

val Chart1 = Color(0xFFD97757)
val Chart2 = Color(0xFF87A878)
val Chart3 = Color(0xFFD4A24C)
val Chart4 = Color(0xFF7A9CB3)
val Chart5 = Color(0xFFB5704D)
val Chart6 = Color(0xFF9B7FA8)
val Chart7 = Color(0xFF5F8888)
val Chart8 = Color(0xFF8A8A6B)

/**
 * Subject colors alias chart entries, so changing a Chart value also recolors its subject.
 */
val SubjectMath = Chart6
val SubjectScience = Chart7
val SubjectLanguage = Chart4
val SubjectHistory = Chart3
val SubjectArts = Chart1
val SubjectSports = Chart2

val Success = Color(0xFF6E8A5A)
val SuccessBg = Color(0xFFECF1E5)
val Warn = Color(0xFFC28B2C)
val WarnBg = Color(0xFFFAF1DD)
val ErrorRed = Color(0xFFB14538)
val ErrorBg = Color(0xFFF8E5E2)
val InfoBlue = Color(0xFF5C7A8C)
val InfoBg = Color(0xFFE5ECF1)

/**
 * These names point at accent and neutral tokens, so editing those tokens changes them as well.
 */
val Purple80 = Accent200
val PurpleGrey80 = Hairline
val Pink80 = Accent300

val Purple40 = Accent500
val PurpleGrey40 = InkMuted
val Pink40 = Accent700
