/*
 * Composes the app theme once in light and once in dark inside a single ComposeView, recording the
 * ColorScheme and four custom tokens that each pass exposes, then compares them with the theme's
 * constants. The loop order, light first, fixes both the map keys and the order in which the token
 * list fills.
 */
package ai.zalrovo.board

import ai.zalrovo.board.ui.theme.Accent400
import ai.zalrovo.board.ui.theme.Accent500
import ai.zalrovo.board.ui.theme.BgDeep
import ai.zalrovo.board.ui.theme.BgPage
import ai.zalrovo.board.ui.theme.Chart2
import ai.zalrovo.board.ui.theme.ClassboardAndroidAppTheme
import ai.zalrovo.board.ui.theme.ErrorRed
import ai.zalrovo.board.ui.theme.chart
import ai.zalrovo.board.ui.theme.focus
import ai.zalrovo.board.ui.theme.semantic
import ai.zalrovo.board.ui.theme.spacing
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemeTest {

    @Test
    fun themeComposesEachSchemeWithItsTokens() {
        // A fully set-up ComponentActivity gives the ComposeView the lifecycle it needs before it
        // can compose.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val schemes = mutableMapOf<Boolean, ColorScheme>()
        val tokens = mutableListOf<Any>()
        activity.setContentView(ComposeView(activity).apply {
            setContent {
                // Both themes go into the same composition, so tokens receives the four light
                // values first and then the four dark ones.
                for (dark in listOf(false, true)) {
                    ClassboardAndroidAppTheme(darkTheme = dark) {
                        schemes[dark] = MaterialTheme.colorScheme
                        tokens.addAll(listOf(MaterialTheme.spacing.s4, MaterialTheme.semantic.error,
                            MaterialTheme.focus.ring, MaterialTheme.chart.series[1]))
                        // Drawing text in labelSmall makes composition resolve that style's font,
                        // so a font that fails to load fails the test.
                        Text("12:30", style = MaterialTheme.typography.labelSmall) // DM Mono from res/font
                    }
                }
            }
        })
        // Nothing composes until the main looper runs; without this, schemes stays empty and
        // getValue throws.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Accent500, schemes.getValue(false).primary)
        assertEquals(BgPage, schemes.getValue(false).background)
        assertEquals(Accent400, schemes.getValue(true).primary)
        assertEquals(BgDeep, schemes.getValue(true).background)
        // `it + it` repeats the four values, so both themes must give spacing s4 of 16.dp,
        // ErrorRed, focus ring Accent500 and series[1] Chart2. The focus ring stays Accent500 in
        // dark even though dark's primary is Accent400.
        assertEquals(listOf(16.dp, ErrorRed, Accent500, Chart2).let { it + it }, tokens)
    }
}
