/*
 * Builds the app's Material 3 theme: a dark flag, by default the system setting, picks one of two
 * fixed color schemes, and the result is passed to MaterialTheme with the app shapes and
 * Typography. Spacing, semantic, focus and chart tokens travel beside it through static
 * composition locals. The MaterialTheme extension properties read those locals back, so they
 * return the theme's values only inside ClassboardAndroidAppTheme; anywhere else they fall back to
 * each local's default factory.
 */
package ai.zalrovo.board.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Tertiary is Chart2 in both schemes. Only its on-color and container colors differ between light
 * and dark.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = Accent500,
    onPrimary = Color.White,
    primaryContainer = Accent100,
    onPrimaryContainer = Accent900,
    inversePrimary = Accent300,
    secondary = Accent700,
    onSecondary = Color.White,
    secondaryContainer = Accent200,
    onSecondaryContainer = Accent900,
    tertiary = Chart2,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFD8EDD0),
    onTertiaryContainer = Color(0xFF1E3A16),
    background = BgPage,
    onBackground = InkDefault,
    surface = BgSurface,
    onSurface = InkDefault,
    surfaceVariant = BgTint,
    onSurfaceVariant = InkSoft,
    inverseSurface = BgDeep,
    inverseOnSurface = InkInvert,
    error = ErrorRed,
    onError = Color.White,
    errorContainer = ErrorBg,
    onErrorContainer = Color(0xFF410002),
    outline = Hairline,
    outlineVariant = HairlineStrong,
    scrim = Color(0xCC1A1915),
)

/**
 * The inverse colors swap with the light scheme: background here is BgDeep, and inverseSurface is
 * BgPage.
 */
private val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = Accent400,
    onPrimary = Accent900,
    primaryContainer = Accent700,
    onPrimaryContainer = Accent100,
    inversePrimary = Accent600,
    secondary = Accent300,
    onSecondary = Accent900,
    secondaryContainer = Accent800,
    onSecondaryContainer = Accent100,
    tertiary = Chart2,
    onTertiary = Color(0xFF1E3A16),
    tertiaryContainer = Color(0xFF2A4A20),
    onTertiaryContainer = Color(0xFFB8DCA8),
    background = BgDeep,
    onBackground = InkInvert,
    surface = Color(0xFF24231E),
    onSurface = InkInvert,
    surfaceVariant = Color(0xFF302E27),
    onSurfaceVariant = InkFaint,
    inverseSurface = BgPage,
    inverseOnSurface = InkDefault,
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF4A4740),
    outlineVariant = Color(0xFF33312A),
    scrim = Color(0xCC000000),
)

/**
 * Corner radii grow 6, 8, 12, 16, 24 dp from extraSmall to extraLarge; components pick a size
 * through MaterialTheme.shapes.
 */
val AppShapes: Shapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/**
 * One shared instance is provided to LocalSpacing, while the other three locals are given a new
 * instance each time the theme composes.
 */
val AppSpacing: AppSpacingTokens = AppSpacingTokens()

/**
 * Static locals do not track reads, so changing a provided value recomposes the whole content
 * below the provider; the lambda only runs when no provider is above the reader.
 */
val LocalSpacing: ProvidableCompositionLocal<AppSpacingTokens> = staticCompositionLocalOf { AppSpacingTokens() }
val LocalSemantic: ProvidableCompositionLocal<AppSemanticColors> = staticCompositionLocalOf { AppSemanticColors() }
val LocalFocus: ProvidableCompositionLocal<AppFocusTokens> = staticCompositionLocalOf { AppFocusTokens() }
val LocalChart: ProvidableCompositionLocal<AppChartColors> = staticCompositionLocalOf { AppChartColors() }

/**
 * darkTheme is read from the system when the caller omits it, so a caller can force either scheme,
 * for example in previews.
 */
@Composable
fun ClassboardAndroidAppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // With darkTheme true, the scheme is DarkColorScheme, so background is BgDeep and
    // inverseSurface is BgPage.
    val scheme = if (darkTheme) DarkColorScheme else LightColorScheme
    // The locals wrap MaterialTheme, so the content sees both the custom tokens and the Material
    // values.
    CompositionLocalProvider(
        LocalSpacing provides AppSpacing,
        LocalSemantic provides AppSemanticColors(),
        LocalFocus provides AppFocusTokens(),
        LocalChart provides AppChartColors(),
    ) {
        MaterialTheme(
            colorScheme = scheme,
            shapes = AppShapes,
            typography = Typography,
            content = content,
        )
    }
}

/**
 * Like the other token getters, this is composable because it reads a composition local, so it can
 * only be called during composition.
 */
val MaterialTheme.spacing: AppSpacingTokens
    @Composable get() = LocalSpacing.current

val MaterialTheme.semantic: AppSemanticColors
    @Composable get() = LocalSemantic.current

val MaterialTheme.focus: AppFocusTokens
    @Composable get() = LocalFocus.current

val MaterialTheme.chart: AppChartColors
    @Composable get() = LocalChart.current

/**
 * Returns MaterialTheme.shapes, which equals AppShapes inside this theme.
 */
val MaterialTheme.appShapes: Shapes
    @Composable get() = shapes
