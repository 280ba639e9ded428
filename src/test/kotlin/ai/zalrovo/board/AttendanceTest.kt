package ai.zalrovo.board

import ai.zalrovo.board.models.JwtRequest
import ai.zalrovo.board.network.RetrofitClient
import ai.zalrovo.board.util.AttendanceSetting
import ai.zalrovo.board.util.AttendanceSettingManager
import ai.zalrovo.board.util.Constants
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class AttendanceTest {

    private val today = LocalDate.now(ZoneOffset.ofHoursMinutes(5, 30)).toString()  // the stand-in's day (India time)

    private fun stub(path: String, json: String = "{}", host: String = "node.school-board.example") = OkHttpClient().newCall(
        Request.Builder().url("https://$host$path").method(if (path == "/stub/reset") "POST" else "PUT", json.toRequestBody("application/json".toMediaType())).build()).execute().close()

    @Before
    fun reset() = stub("/stub/reset")

    private fun waitFor(done: () -> Boolean) {
        repeat(300) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** Opens the attendance screen for lesson 9001 of classroom 301 and waits for its grid. */
    private fun open(): Dialog {
        val intent = Intent(ApplicationProvider.getApplicationContext(), AttendanceActivity::class.java)
            .putExtra("classroom_id", 301).putExtra("staff_id", 71).putExtra("subject_id", 11).putExtra("subject_sub_id", 111)
            .putExtra("lesson_id", 9001).putExtra("attd_date", today).putExtra("is_dark_theme", true)
        val activity = Robolectric.buildActivity(AttendanceActivity::class.java, intent).setup().get()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("attendance") as DialogFragment).requireDialog()
        waitFor { dialog.findViewById<RecyclerView>(R.id.attendanceRecyclerView).adapter != null }
        return dialog
    }

    private fun Dialog.counts() = findViewById<TextView>(R.id.presentCountText).text.toString() + "/" + findViewById<TextView>(R.id.absentCountText).text
    private fun Dialog.tap(position: Int) {
        val grid = findViewById<RecyclerView>(R.id.attendanceRecyclerView)
        grid.measure(0, 0); grid.layout(0, 0, 1200, 800)
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }
    private fun serverMarks() = runBlocking {
        RetrofitClient.attendanceApiService.getAttendance(301, 71, 11, 111, 9001, today)
            .associate { it.student.student_name to it.attendance?.has_attended }
    }

    @Test
    fun theTeacherMarksStudentsAndTheMarksAreKept() {
        var dialog = open()
        assertEquals("5/1", dialog.counts())                              // Diya is absent in today's marks
        dialog.tap(0)                                                     // Aarav (roll 1): absent
        assertEquals("4/2", dialog.counts())
        dialog.tap(1)                                                     // Diya (roll 2): present again
        assertEquals("5/1", dialog.counts())
        waitFor { serverMarks()["Diya Nair"] == 1 }
        assertEquals(0, serverMarks()["Aarav Shah"])

        dialog.findViewById<TextView>(R.id.closeButton).performClick()
        dialog = open()
        assertEquals("5/1", dialog.counts())
        val aarav = dialog.findViewById<RecyclerView>(R.id.attendanceRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Aarav Shah", aarav.findViewById<TextView>(R.id.name).text.toString())
    }

    @Test
    fun savedMarksOfThisLessonWinOverTheServersAndNoneSavedTakesTheServers() {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("attendance_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("absent_students_${today}_301_11_111_9001", "1004,1005").commit()
        assertEquals("4/2", open().counts())                             // Meera and Rohan, not the server's Diya

        prefs.edit().putString("absent_students_${today}_301_11_111_9001", "").commit()
        assertEquals("5/1", open().counts())
        assertEquals("1002", prefs.getString("absent_students_${today}_301_11_111_9001", null))
    }

    @Test
    fun theInstitutesSettingDecidesWhoMayMarkAttendance() = runBlocking {
        val can = AttendanceSettingManager::canTeacherMarkAttendance
        assertFalse(can(AttendanceSetting(0, 0, 1), false))              // class teacher only
        assertTrue(can(AttendanceSetting(1, 0, 1), true))
        assertTrue(can(AttendanceSetting(1, 2, 1), false))
        assertTrue(can(AttendanceSetting(2, 0, 1), false))
        assertFalse(can(AttendanceSetting(3, 1, 1), true))

        stub("/stub/attendance-setting", """{"attendance_manual_choice": 0, "attendance_manual_selection": 0}""", "api.example")
        val jwt = RetrofitClient.loginApiService.authenticate(JwtRequest("asha.verma@riverside.example", "Chalk&Board25")).body()?.token
        Constants.saveJwtToken(null, jwt)
        AttendanceSettingManager.clearCache()
        assertEquals(AttendanceSetting(0, 0, 1), AttendanceSettingManager.fetchSetting(501, 1182))
    }
}
