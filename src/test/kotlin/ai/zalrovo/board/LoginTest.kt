/*
 * Tests signing in through FloatingWidgetService's login drawer. It covers the full path to the
 * classrooms drawer and back out by logout, retries on a wrong password, and how
 * handleLoginResponse maps HTTP statuses to messages and picks the institute from a response. It
 * also defines two top-level helpers, waitFor and signIn. Each test starts with saved data cleared
 * and the attendance-setting cache empty, so no session or cached setting carries over between
 * tests.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.LoginResponse
import ai.zalrovo.board.util.AttendanceSettingManager
import ai.zalrovo.board.util.Constants
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import retrofit2.Response

/** Waits, idling the main looper, for what the stand-in's replies lead to. */
fun waitFor(condition: () -> Boolean) {
    // Up to 400 rounds, 50 ms apart: about 20 s of real time. Each round checks first, then idles
    // the main looper so callbacks posted by background replies run before the next check.
    repeat(400) {
        if (condition()) return
        ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }
    // One last check after the final round, failing with "timed out" if the condition still does
    // not hold.
    assertTrue("timed out", condition())
}

/** Starts the service and signs in through the login drawer. */
fun signIn(email: String, password: String): FloatingWidgetService {
    // Cleared first, so the service opens at the login drawer instead of a stored session.
    Constants.clearSavedData(ApplicationProvider.getApplicationContext())
    val service = Robolectric.buildService(FloatingWidgetService::class.java).create().get()
    service.etUsername.setText(email)
    service.etPassword.setText(password)
    service.btnLogin.performClick()
    return service
}

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun clear() {
        Constants.clearSavedData(context)
        AttendanceSettingManager.clearCache()
    }

    @Test
    fun theSeededTeacherSignsInAndReachesTheClassroomsWithTheInstituteInTheHeader() {
        val service = Robolectric.buildService(FloatingWidgetService::class.java).create().get()
        service.etUsername.setText("asha.verma@riverside.example")
        // Login stays disabled until both fields have text.
        assertFalse(service.btnLogin.isEnabled)
        service.etPassword.setText("Chalk&Board25")
        assertTrue(service.btnLogin.isEnabled)
        service.btnLogin.performClick()

        // Both must hold: the drawer state has moved and the widget view exists.
        waitFor { service.currentDrawerState == FloatingWidgetService.DrawerState.CLASSROOMS && service.widgetView != null }
        assertEquals("Riverside Public School", service.drawersView.findViewById<TextView>(R.id.headerSchoolName).text.toString())
        assertEquals(View.GONE, service.loginDrawer.visibility)
        assertTrue(Constants.isAuthenticated(context))
        // The attendance setting arrives after login has finished, so it has its own wait.
        waitFor { service.attendanceSetting != null }
        assertEquals(1, service.attendanceSetting!!.manualChoice)

        // Logout takes effect at once, with no wait. It also empties the password field, which
        // disables the button again.
        service.drawersView.findViewById<View>(R.id.headerLogoutBtn).performClick()
        assertFalse(Constants.isAuthenticated(context))
        assertEquals(FloatingWidgetService.DrawerState.LOGIN, service.currentDrawerState)
        assertEquals(View.VISIBLE, service.loginDrawer.visibility)
        assertEquals("", service.etPassword.text.toString())
        assertFalse(service.btnLogin.isEnabled)
    }

    @Test
    fun aWrongPasswordIsTriedThreeTimesThenRefusedWithItsMessage() {
        val started = System.currentTimeMillis()
        val service = signIn("asha.verma@riverside.example", "wrong")
        // Disabled while the attempts are under way.
        assertFalse(service.btnLogin.isEnabled)
        // The error text and the re-enabled button together mark the end of all attempts.
        waitFor { service.tvLoginError.visibility == View.VISIBLE && service.btnLogin.isEnabled }
        assertTrue(System.currentTimeMillis() - started >= 2000) // two retries, a second apart
        assertEquals("Invalid email or password", service.tvLoginError.text.toString())
        assertEquals(FloatingWidgetService.DrawerState.LOGIN, service.currentDrawerState)
        assertEquals(View.VISIBLE, service.loginDrawer.visibility)
        assertEquals("Sign In", service.btnLogin.text.toString())
        assertFalse(Constants.isAuthenticated(context))
    }

    @Test
    fun eachStatusHasItsMessageAndTheInstituteComesFromHodThenInstituteThenStaff() {
        val service = Robolectric.buildService(FloatingWidgetService::class.java).create().get()
        // Feeds a bare error response straight into handleLoginResponse and reads the message
        // shown, with no network involved.
        fun error(code: Int): String {
            service.handleLoginResponse(Response.error(code, "{}".toResponseBody(null)))
            return service.tvLoginError.text.toString()
        }
        assertEquals("Invalid email or password", error(401))
        assertEquals("User not found", error(404))
        assertEquals("Server error. Please try again later.", error(500))
        // A status with no message of its own falls back to one built from the response's string
        // form.
        assertEquals("Login failed: Response.error()", error(418))
        service.handleLoginResponse(null)
        assertEquals("No response from server", service.tvLoginError.text.toString())

        // Builds a successful response with a login status and three institute ids, for the hod,
        // institute and staff sections. An id of 0 is treated as absent.
        fun login(status: String, hod: Int, institute: Int, staff: Int) = service.handleLoginResponse(Response.success(
            Gson().fromJson("""{"data":{"login_status":{"login_status":"$status"},"hod":{"institute_id":$hod,"institute_name":"Hod"},
                "institute":{"institute_id":$institute,"institute_name":"Institute"},"staff":{"institute_id":$staff}}}""",
                LoginResponse::class.java)))
        // With every id 0 no institute is chosen, even though login succeeded.
        login("auth-success", 0, 0, 0)
        assertEquals("Login succeeded but institute data not found.", service.tvLoginError.text.toString())
        // Any status other than auth-success is refused, even with all institute data present.
        login("auth-failed", 11, 12, 13)
        assertEquals("Authentication failed. Please try again.", service.tvLoginError.text.toString())
        // The order is hod, then institute, then staff. With ids 0/0/13 staff's 13 is used, with
        // 0/12/13 the institute's entry, and with 11/12/13 the hod's.
        login("auth-success", 0, 0, 13)
        assertEquals(13, Constants.INSTITUTE_DATA.institute_id)
        login("auth-success", 0, 12, 13)
        assertEquals("Institute", Constants.INSTITUTE_DATA.institute_name)
        login("auth-success", 11, 12, 13)
        assertEquals("Hod", Constants.INSTITUTE_DATA.institute_name)
        // Once an institute is chosen, the drawer moves to the classrooms.
        assertEquals(FloatingWidgetService.DrawerState.CLASSROOMS, service.currentDrawerState)
    }
}
