package ai.zalrovo.board

import ai.zalrovo.board.fragments.SlidePresentationFragment
import ai.zalrovo.board.viewmodels.SlidePresentationViewModel
import ai.zalrovo.board.viewmodels.SlidePresentationViewModelFactory
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Hosts SlidePresentationFragment full screen. The view model is made here, scoped to the activity,
 * so the fragment's ViewModelProvider(requireActivity()) finds it already built with the lesson's ids.
 */
class SlidePresentationActivity : AppCompatActivity() {

    companion object {
        // Run once when the presentation closes (the slides card brings the drawers back with it)
        var onActivityClosed: (() -> Unit)? = null

        fun start(
            context: Context, classroomId: Int, subjectSubId: Int, staffId: Int, chapterId: Int,
            academicYearId: Int, day: Int, position: Int, singleSlideMode: Boolean
        ) {
            // Started from the service, which has no task of its own
            context.startActivity(Intent(context, SlidePresentationActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("classroomId", classroomId)
                putExtra("subjectSubId", subjectSubId)
                putExtra("staffId", staffId)
                putExtra("chapterId", chapterId)
                putExtra("academicYearId", academicYearId)
                putExtra("day", day)
                putExtra("position", position)
                putExtra("singleSlideMode", singleSlideMode)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slide_presentation)
        // lpbpab 12619 is the block the slides panel lists (loadSlidesDrawer), so positions match.
        val factory = SlidePresentationViewModelFactory(
            intent.getIntExtra("classroomId", 0), intent.getIntExtra("subjectSubId", 0),
            intent.getIntExtra("staffId", 0), intent.getIntExtra("chapterId", 0),
            intent.getIntExtra("academicYearId", 0), 12619, intent.getIntExtra("day", 0)
        )
        ViewModelProvider(this, factory).get(SlidePresentationViewModel::class.java)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, SlidePresentationFragment.newInstance(
                    intent.getIntExtra("position", 0), intent.getBooleanExtra("singleSlideMode", false)))
                .commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            onActivityClosed?.invoke()
            onActivityClosed = null
        }
    }
}
