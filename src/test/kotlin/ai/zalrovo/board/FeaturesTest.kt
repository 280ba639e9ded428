package ai.zalrovo.board

import ai.zalrovo.board.models.LessonPlanItem
import ai.zalrovo.board.models.LessonPlanResponse
import ai.zalrovo.board.models.Teacher
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FeaturesTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val teacher = Teacher(7, "Asha Rao", "Grade 6 - A", "Science", "Physics", "", 3, 4, 12, 6, 101, 1)
    private fun block(name: String, minutes: Int) =
        LessonPlanItem(chapter_id = 55, icc_day = 2, lpbpab_name = name, generated_text = """{"text":"<b>$name</b> notes","time":$minutes}""")

    @Test
    fun lessonPlanDrawerListsTheBlocksAndResumesItsProgressWhenReopened() {
        val windowManager = context.getSystemService(WindowManager::class.java)
        val plan = LessonPlanResponse(listOf(block("Warm-up", 1), block("Practice", 5)))
        var backs = 0
        val open = { LessonPlanActivity(context, windowManager, WindowManager.LayoutParams(), View(context)) { backs++ } }

        val drawer = open()
        drawer.show(teacher, plan, isDarkTheme = false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89))
        assertEquals(1, drawer.getCurrentBlockIndex()) // the one-minute warm-up is over
        val elapsed = drawer.getElapsedSecondsInBlock()
        assertTrue(elapsed in 20..30)

        val root = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.last()
        val list = root.findViewById<RecyclerView>(R.id.lessonPlanRecyclerView)
        list.measure(0, 0); list.layout(0, 0, 800, 2000)
        assertEquals("Warm-up (1 min)", list.getChildAt(0).findViewById<TextView>(R.id.blockTitle).text.toString())
        assertEquals("Practice notes", list.getChildAt(1).findViewById<TextView>(R.id.blockDescription).text.toString())

        root.findViewById<View>(R.id.backContainer).performClick()
        assertFalse(drawer.isShowing)
        assertEquals(1, backs)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)) // closed: no time counts

        val reopened = open()
        reopened.show(teacher, plan)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, reopened.getCurrentBlockIndex())
        assertEquals(elapsed + 1, reopened.getElapsedSecondsInBlock()) // resumed, and ticked once on show
        reopened.dismiss()
    }
}
