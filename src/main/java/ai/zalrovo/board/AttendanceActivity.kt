package ai.zalrovo.board

import ai.zalrovo.board.fragments.AttendanceDialogFragment
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts AttendanceDialogFragment, whose close button finishes this activity. The launch extras
 * (classroom_id, staff_id, subject_id, subject_sub_id, lesson_id, attd_date, is_dark_theme) are
 * handed on as the dialog's arguments.
 */
class AttendanceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance)
        // After a recreation the fragment manager restores the dialog itself.
        if (savedInstanceState == null) {
            AttendanceDialogFragment().apply { arguments = intent.extras }
                .show(supportFragmentManager, "attendance")
        }
    }
}
