/*
 * Runs the attendance flow in Robolectric against a test server that each test resets over HTTP
 * and can seed. The top-level helpers sign in through the floating widget and load one lesson, and
 * other test classes in the package can call them. The class launches AttendanceActivity for that
 * lesson, waits for its dialog's grid, taps rows, and reads back both the counters and the
 * server's marks. Cases cover marking and reopening, a dialog closed mid-request, saved local
 * marks against the server's, and how the institute setting gates the drawer entry.
 */
package ai.zalrovo.board

import ai.zalrovo.board.network.RetrofitClient
import ai.zalrovo.board.util.AttendanceSetting
import ai.zalrovo.board.util.AttendanceSettingManager
import ai.zalrovo.board.models.Teacher
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.ZoneOffset

/** Signs in through the login drawer and opens Asha Verma's Biology lesson in Grade 8 A (features drawer). */
fun signedInWithLesson(): FloatingWidgetService {
    // Grants overlay permission. Clearing the setting cache makes sign-in fetch the setting again,
    // which the following wait depends on.
    ShadowSettings.setCanDrawOverlays(true)
    AttendanceSettingManager.clearCache()                                 // as after a sign out
    val service = signIn("asha.verma@riverside.example", "Chalk&Board25")
    waitFor { service.attendanceSetting != null }
    service.selectTeacherAndLoadPlan(Teacher(71, "Asha Verma", "Grade 8 - A", "Science", "Biology", "", 301, 11, 111, 8, 9001, 2))
    waitFor { service.featuresDrawer.visibility == View.VISIBLE }
    return service
}

/** The intent a tap on [chip] of that lesson's features drawer starts (the class starts first). */
fun startedFromDrawer(chip: Int): Intent {
    signedInWithLesson().featuresDrawer.findViewById<View>(chip).performClick()
    lateinit var opened: Intent
    // Polls the application's started-activity queue. nextStartedActivity removes the entry it
    // returns, so it is captured in the same step.
    waitFor { shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity?.also { opened = it } != null }
    return opened
}

@RunWith(RobolectricTestRunner::class)
class AttendanceTest {

    /**
     * Near midnight UTC the machine's date and this one differ, and the wrong date would select
     * another day's marks.
     */
    private val today = LocalDate.now(ZoneOffset.ofHoursMinutes(5, 30)).toString()  // the stand-in's day (India time)

    /**
     * Drives the server's control paths: /stub/reset is POSTed, and every other path PUTs its JSON
     * body. The response is closed unread.
     */
    private fun stub(path: String, json: String = "{}", host: String = "node.school-board.example") = OkHttpClient().newCall(
        Request.Builder().url("https://$host$path").method(if (path == "/stub/reset") "POST" else "PUT", json.toRequestBody("application/json".toMediaType())).build()).execute().close()

    @Before
    fun reset() = stub("/stub/reset")

    /** Opens the attendance screen for lesson 9001 of classroom 301. */
    private fun launch(steps: ActivityController<AttendanceActivity>.() -> ActivityController<AttendanceActivity> = { setup() }): DialogFragment {
        val intent = Intent(ApplicationProvider.getApplicationContext(), AttendanceActivity::class.java)
            .putExtra("classroom_id", 301).putExtra("staff_id", 71).putExtra("subject_id", 11).putExtra("subject_sub_id", 111)
            .putExtra("lesson_id", 9001).putExtra("attd_date", today).putExtra("is_dark_theme", true)
        val activity = Robolectric.buildActivity(AttendanceActivity::class.java, intent).steps().get()
        return activity.supportFragmentManager.findFragmentByTag("attendance") as DialogFragment
    }

    /** Opens it and waits for its grid. */
    private fun open(fragment: DialogFragment = launch()): Dialog {
        val dialog = fragment.requireDialog()
        // The adapter is set only once the student list has arrived, so its presence means the
        // grid is loaded.
        waitFor { dialog.findViewById<RecyclerView>(R.id.attendanceRecyclerView).adapter != null }
        return dialog
    }

    private fun DialogFragment.close() = parentFragmentManager.beginTransaction().remove(this).commitNow()
    private fun Dialog.counts() = findViewById<TextView>(R.id.presentCountText).text.toString() + "/" + findViewById<TextView>(R.id.absentCountText).text
    private fun Dialog.tap(position: Int) {
        val grid = findViewById<RecyclerView>(R.id.attendanceRecyclerView)
        // A manual measure and layout create the view holders, so findViewHolderForAdapterPosition
        // can return one.
        grid.measure(0, 0); grid.layout(0, 0, 1200, 800)
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }
    private fun serverMarks() = runBlocking {
        // Reads this lesson's marks for today straight from the server, keyed by student name;
        // has_attended is null for a student with no record.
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
        // Waits because each tap reaches the server asynchronously.
        waitFor { serverMarks()["Diya Nair"] == 1 }
        assertEquals(0, serverMarks()["Aarav Shah"])

        dialog.findViewById<TextView>(R.id.closeButton).performClick()
        dialog = open()
        // Reopening shows the same counts, so the first dialog's marks were kept.
        assertEquals("5/1", dialog.counts())
        val aarav = dialog.findViewById<RecyclerView>(R.id.attendanceRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Aarav Shah", aarav.findViewById<TextView>(R.id.name).text.toString())
    }

    @Test
    fun aDialogClosedWhileItsRequestsRunLeavesItsGridAloneAndTheMarkSent() {
        val marking = launch()
        open(marking).tap(0)                                              // Aarav: absent, on its way
        // Closed while the mark is still in flight; the request is expected to finish anyway.
        marking.close()
        val loading = launch { create().start() }
        val grid = loading.requireDialog().findViewById<RecyclerView>(R.id.attendanceRecyclerView)
        loading.close()                                                   // before its list came
        waitFor { serverMarks()["Aarav Shah"] == 0 }
        open()                                                            // its list comes after the closed one's
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        // The removed dialog's grid never gets an adapter, even once a later dialog's list loads,
        // and nothing is logged as an error under AttendanceAPI.
        assertEquals(null, grid.adapter)
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("AttendanceAPI").filter { it.type == Log.ERROR }.map { it.msg })
    }

    @Test
    fun savedMarksOfThisLessonWinOverTheServersAndNoneSavedTakesTheServers() {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("attendance_prefs", Context.MODE_PRIVATE)
        // Local marks are comma-separated student ids under a key built from date, classroom,
        // subject, sub-subject and lesson.
        prefs.edit().putString("absent_students_${today}_301_11_111_9001", "1004,1005").commit()
        assertEquals("4/2", open().counts())                             // Meera and Rohan, not the server's Diya

        prefs.edit().putString("absent_students_${today}_301_11_111_9001", "").commit()
        assertEquals("5/1", open().counts())
        // An empty saved entry counts as none: the server's marks are shown and then written back
        // under the key.
        assertEquals("1002", prefs.getString("absent_students_${today}_301_11_111_9001", null))
    }

    @Test
    fun theInstitutesSettingFetchedAtSignInDecidesWhetherTheEntryOpensAttendance() {
        val can = AttendanceSettingManager::canTeacherMarkAttendance
        // With first field 0 and false, marking is refused. First field 1 or 2 is allowed in these
        // cases, and 3 is refused even when the flag is true.
        assertFalse(can(AttendanceSetting(0, 0, 1), false))              // class teacher only
        assertTrue(can(AttendanceSetting(1, 0, 1), true))
        assertTrue(can(AttendanceSetting(1, 2, 1), false))
        assertTrue(can(AttendanceSetting(2, 0, 1), false))
        assertFalse(can(AttendanceSetting(3, 1, 1), true))

        val context = ApplicationProvider.getApplicationContext<Application>()
        val opened = startedFromDrawer(R.id.attendanceChip)              // the seed's setting: any teacher
        assertEquals(AttendanceActivity::class.java.name, opened.component!!.className)
        assertEquals(listOf(301, 71, 11, 111, 9001), listOf("classroom_id", "staff_id", "subject_id", "subject_sub_id", "lesson_id").map { opened.getIntExtra(it, 0) })

        // Seeds the setting reply with only choice 3. Sign-in turns it into AttendanceSetting(3,
        // 1, 1), with the other two fields filled in as 1.
        stub("/stub/attendance-setting", """{"attendance_manual_choice": 3}""", "api.example")
        val denied = signedInWithLesson()
        assertEquals(AttendanceSetting(3, 1, 1), denied.attendanceSetting)
        denied.featuresDrawer.findViewById<View>(R.id.attendanceChip).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Your institute's attendance setting doesn't let you mark attendance for this class." }
        // A refused entry shows a toast and starts no activity.
        assertEquals(null, shadowOf(context).nextStartedActivity)
    }
}
