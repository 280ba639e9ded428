package ai.zalrovo.board.ui.theme

import ai.zalrovo.board.R
import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Typography design tokens.
 *
 * Three families:
 *  - Instrument Serif: editorial headlines
 *  - DM Sans: UI body and labels
 *  - DM Mono: times, counts, metadata
 */

// ── Font Families ────────────────────────────────────────────────────────────

/**
 * Instrument Serif for editorial headlines.
 * Fallback: system serif
 */
val InstrumentSerifFamily: FontFamily = try {
    // Every Instrument Serif style in this file asks for FontWeight.Normal, so these two faces
    // cover all of them; only upright and italic differ.
    FontFamily(
        Font(R.font.instrument_serif_regular, FontWeight.Normal, FontStyle.Normal),
        Font(R.font.instrument_serif_italic, FontWeight.Normal, FontStyle.Italic)
    )
} catch (e: Exception) {
    // If building the family throws, headlines still get a serif face instead of the sans default.
    FontFamily.Serif
}

/**
 * DM Sans for all UI body text, labels, and inputs.
 * Fallback: system default
 */
val DmSansFamily: FontFamily = try {
    // Each weight maps to its own file, so styles asking for Medium or SemiBold get real glyphs
    // rather than synthesized ones.
    FontFamily(
        Font(R.font.dm_sans_light, FontWeight.Light),
        Font(R.font.dm_sans_regular, FontWeight.Normal),
        Font(R.font.dm_sans_medium, FontWeight.Medium),
        Font(R.font.dm_sans_semibold, FontWeight.SemiBold),
        Font(R.font.dm_sans_bold, FontWeight.Bold)
    )
} catch (e: Exception) {
    // If building the family throws, body, title and most label text falls back to the platform
    // default face.
    FontFamily.Default
}

/**
 * DM Mono for times, counts, timestamps, and technical metadata.
 * Fallback: system monospace
 */
val DmMonoFamily: FontFamily = try {
    // Only Normal and Medium are provided; labelSmall, the one DM Mono style here, uses Normal.
    FontFamily(
        Font(R.font.dm_mono_regular, FontWeight.Normal),
        Font(R.font.dm_mono_medium, FontWeight.Medium)
    )
} catch (e: Exception) {
    // A monospace fallback keeps glyph widths equal, so changing timestamps and counts do not
    // shift sideways.
    FontFamily.Monospace
}

// ── Letter Spacing Tokens ────────────────────────────────────────────────────

/** Tight tracking for large display and headline text. */
private val SpaceTight = (-0.02).sp

/** Normal tracking for body and general text. */
private val SpaceNormal = 0.sp

/** Wide tracking for small labels and body text. */
private val SpaceWide = 0.02.sp

/** Extra-wide tracking for micro labels (timestamps). */
private val SpaceXWide = 0.04.sp

// ── Type Scale (Compose TextStyle) ──────────────────────────────────────────

val Typography = Typography(

    // Display
    displayLarge = TextStyle(
        fontFamily = InstrumentSerifFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 64.tvSp(),
        lineHeight = 72.tvSp(),
        letterSpacing = SpaceTight
    ),
    displayMedium = TextStyle(
        fontFamily = InstrumentSerifFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 48.tvSp(),
        lineHeight = 56.tvSp(),
        letterSpacing = SpaceTight
    ),
    displaySmall = TextStyle(
        fontFamily = InstrumentSerifFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 36.tvSp(),
        lineHeight = 44.tvSp(),
        letterSpacing = SpaceTight
    ),

    // Headlines
    headlineLarge = TextStyle(
        fontFamily = InstrumentSerifFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 32.tvSp(),
        lineHeight = 40.tvSp(),
        letterSpacing = SpaceTight
    ),
    headlineMedium = TextStyle(
        fontFamily = InstrumentSerifFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 26.tvSp(),
        lineHeight = 34.tvSp(),
        letterSpacing = SpaceTight
    ),
    headlineSmall = TextStyle(
        fontFamily = InstrumentSerifFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 22.tvSp(),
        lineHeight = 30.tvSp(),
        letterSpacing = SpaceTight
    ),

    // Titles (DM Sans)
    titleLarge = TextStyle(
        fontFamily = DmSansFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 20.tvSp(),
        lineHeight = 28.tvSp(),
        letterSpacing = SpaceNormal
    ),
    titleMedium = TextStyle(
        fontFamily = DmSansFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.tvSp(),           // quiz option
        lineHeight = 24.tvSp(),
        letterSpacing = SpaceNormal
    ),
    titleSmall = TextStyle(
        fontFamily = DmSansFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 15.tvSp(),
        lineHeight = 22.tvSp(),
        letterSpacing = SpaceWide
    ),

    // Body (DM Sans)
    bodyLarge = TextStyle(
        fontFamily = DmSansFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 17.tvSp(),           // quiz question
        lineHeight = 27.tvSp(),
        letterSpacing = SpaceNormal
    ),
    bodyMedium = TextStyle(
        fontFamily = DmSansFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 15.tvSp(),
        lineHeight = 24.tvSp(),
        letterSpacing = SpaceWide
    ),
    bodySmall = TextStyle(
        fontFamily = DmSansFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 13.tvSp(),
        lineHeight = 20.tvSp(),
        letterSpacing = SpaceWide
    ),

    // Labels (DM Sans for UI, DM Mono for metadata)
    labelLarge = TextStyle(
        fontFamily = DmSansFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 15.tvSp(),
        lineHeight = 20.tvSp(),
        letterSpacing = SpaceWide
    ),
    labelMedium = TextStyle(
        fontFamily = DmSansFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 13.tvSp(),
        lineHeight = 18.tvSp(),
        letterSpacing = SpaceWide
    ),
    labelSmall = TextStyle(
        fontFamily = DmMonoFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 11.tvSp(),           // micro labels
        lineHeight = 16.tvSp(),
        letterSpacing = SpaceXWide
    )
)

// ── TV Scale Factor ──────────────────────────────────────────────────────────

/**
 * All type sizes are multiplied by 1.3 so they stay readable at TV viewing
 * distance. Every value in [Typography] is written at its base size and
 * scaled once via [tvSp].
 */

/** Convert a base `.sp` value to the scaled Android `.sp` value. */
private fun Float.tvSp(): TextUnit = (this * 1.3f).sp

/** Integer overload of [tvSp]. */
private fun Int.tvSp(): TextUnit = (this * 1.3f).sp

// ── Scaled Semantic Accessors ───────────────────────────────────────────────

/**
 * Extension accessors for the semantic text styles used throughout the app.
 */
val Typography.heroNumber: TextStyle get() = displayLarge
/**
 * These accessors return styles that are already scaled, so do not apply tvSp again. For example,
 * headlineLarge has base 32 and becomes 41.6sp, with line height 40 becoming 52sp.
 */
val Typography.screenTitle: TextStyle get() = headlineLarge
val Typography.sectionTitle: TextStyle get() = headlineMedium
val Typography.cardTitle: TextStyle get() = titleLarge
/**
 * This is 17 × 1.3 = 22.1sp, the same size as quizOption; they differ only in weight (Normal vs
 * SemiBold) and line height (35.1sp vs 31.2sp).
 */
val Typography.quizQuestion: TextStyle get() = bodyLarge
val Typography.quizOption: TextStyle get() = titleMedium
/**
 * This is 13 × 1.3 = 16.9sp, the same size as badge, but with Normal rather than Medium weight.
 */
val Typography.meta: TextStyle get() = bodySmall
val Typography.badge: TextStyle get() = labelMedium
/**
 * This is 11 × 1.3 = 14.3sp in DM Mono. Its 0.04sp tracking is not passed through tvSp, so it
 * stays at the base value.
 */
val Typography.timestamp: TextStyle get() = labelSmall
