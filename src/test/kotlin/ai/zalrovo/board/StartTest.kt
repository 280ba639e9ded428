/*
 * Drives the launcher activity and the floating widget service under Robolectric, checking which
 * views the service adds to the window manager at start, how the overlay permission gates the
 * launch, and how the theme button and app broadcasts act on the drawers. start() runs a fixed
 * chain: grant the permission, set up the activity, pop the service intent it queued, and build
 * the service from that same intent, so the service sees exactly what the launcher sent. Window
 * contents are read through Robolectric's window-manager shadow.
 */
package ai.zalrovo.board

import ai.zalrovo.board.util.Constants
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Saved data is cleared before each test, so a token saved by one test cannot make the next
     * start skip the login drawer.
     */
    @Before
    fun clear() = Constants.clearSavedData(context)

    /** The launcher starts the service; the service comes up as a teacher would meet it. */
    private fun start(): FloatingWidgetService {
        // The permission has to be granted before setup: with it denied the launcher starts no
        // service, and nextStartedService would then be null.
        ShadowSettings.setCanDrawOverlays(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // nextStartedService takes the queued intent off the list, and the class-name check fails
        // early if the launcher started some other service.
        val intent = shadowOf(context as android.app.Application).nextStartedService
        assertEquals(FloatingWidgetService::class.java.name, intent.component!!.className)
        // The service is created and handed the launcher's intent with flags 0 and start id 1;
        // get() returns the live instance that the assertions inspect.
        return Robolectric.buildService(FloatingWidgetService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * The shadow's list holds every view the service added through its WindowManager and has not
     * removed, which is how the tests tell what is on screen.
     */
    private fun windowViews(service: FloatingWidgetService) =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views

    @Test
    fun aStartWithoutTokenShowsLoginAndASavedTokenGoesStraightToTheWidget() {
        val first = start()
        // With no token, no widget is created, and the drawers go straight into the window with
        // the main drawer hidden and the login state chosen.
        assertNull(first.widgetView)
        assertTrue(windowViews(first).contains(first.drawersView))
        assertEquals(View.GONE, first.mainDrawer.visibility)
        assertEquals(FloatingWidgetService.DrawerState.LOGIN, first.currentDrawerState)

        Constants.saveJwtToken(context, "saved-jwt")
        Constants.saveJwtToken(null, null) // a restart: only the saved token is left
        // The second start finds the token that was persisted, so it shows only the widget and
        // keeps the drawers out of the window until the floating icon is tapped.
        val second = start()
        assertNotNull(second.widgetView)
        assertTrue(windowViews(second).contains(second.widgetView))
        assertFalse(windowViews(second).contains(second.drawersView))
        second.widgetView!!.findViewById<View>(R.id.floatingIcon).performClick()
        assertTrue(windowViews(second).contains(second.drawersView))
    }

    @Test
    fun withoutTheOverlayPermissionTheLauncherAsksForItAndStartsNothing() {
        // The denied case sets the permission itself instead of calling start(), which would grant
        // it.
        ShadowSettings.setCanDrawOverlays(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The activity opens the system overlay-permission screen, queues no service and finishes
        // itself.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertNull(shadowOf(context as android.app.Application).nextStartedService)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theThemeButtonRestylesSavesAndBroadcasts() {
        val service = start()
        // With preferences cleared, the service starts in the dark theme.
        assertTrue(service.isDarkTheme)
        val darkBackground = (service.drawersView.background as ColorDrawable).color
        service.drawersView.findViewById<View>(R.id.headerThemeBtn).performClick()
        assertFalse(service.isDarkTheme)
        assertNotEquals(darkBackground, (service.drawersView.background as ColorDrawable).color)
        // The default of true means this passes only if false was actually written under
        // isDarkTheme.
        assertFalse(context.getSharedPreferences("FloatingWidgetPrefs", Context.MODE_PRIVATE).getBoolean("isDarkTheme", true))
        val sent = shadowOf(context as android.app.Application).broadcastIntents.last()
        assertEquals("ai.zalrovo.board.THEME_CHANGED", sent.action)
        // The default of true here means the extra must be present and false.
        assertFalse(sent.getBooleanExtra("isDark", true))

        service.sendBroadcast(Intent("ai.zalrovo.board.CLOSE_DRAWER"))
        // The broadcast is delivered only when the main looper runs, so it is idled before
        // visibility is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.GONE, service.drawersView.visibility)
        service.sendBroadcast(Intent("ai.zalrovo.board.TIMER_CLOSED"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, service.drawersView.visibility)
    }
}
