package ai.zalrovo.board

import ai.zalrovo.board.models.LessonPlanResponse
import ai.zalrovo.board.models.Teacher
import ai.zalrovo.board.util.AttendanceSetting
import ai.zalrovo.board.util.AttendanceSettingManager

import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import kotlinx.coroutines.launch

/** Fetches the lesson's plan (kept in lessonPlanMap), makes it current and shows its features drawer. */
internal suspend fun FloatingWidgetService.loadPlanAndShowFeatures(teacher: Teacher) {
    val key = teacherKey(teacher)
    // A failed fetch still opens the drawer; Start Class then fetches again (RefetchLessonPlan).
    val plan = lessonPlanMap[key] ?: try {
        fetchLessonPlan(teacher).takeIf { it.isSuccessful }?.body()
    } catch (e: Exception) {
        Log.w("FloatingWidgetService", "Could not load lesson plan: ${e.message}")
        null
    }
    plan?.let { lessonPlanMap[key] = it }
    currentLessonPlan = plan
    showFeaturesDrawer(teacher)
}

/** The features drawer of [teacher]'s lesson: the start-class bar and the class tools. */
fun FloatingWidgetService.showFeaturesDrawer(teacher: Teacher) {
    currentDrawerState = FloatingWidgetService.DrawerState.FEATURES
    mainDrawer.visibility = View.GONE
    featuresDrawer.visibility = View.VISIBLE
    showDrawers()
    featuresDrawer.findViewById<TextView>(R.id.lessonNameText).text =
        "${teacher.subjectSubName} · ${teacher.classroom}\n${teacher.chapterName}"
    featuresDrawer.findViewById<View>(R.id.backArrow).setOnClickListener {
        serviceScope.launch { showTeacherFeaturesDrawer(teacher) }
    }

    val live = isLiveLesson(teacher)
    featuresDrawer.findViewById<View>(R.id.featuresLockOverlay).visibility = if (live) View.GONE else View.VISIBLE
    aiAssistantBar.visibility = if (live) View.VISIBLE else View.GONE
    if (live) {
        startClassButton.text = "End Class"
        startClassButton.setBackgroundColor(Color.parseColor("#F44336"))
        startClassButton.setOnClickListener { endLiveClass(teacher) }
        aiAssistantBar.setOnClickListener { showAiAssistantDrawer(teacher) }
    } else {
        restoreStartClassButton(teacher)
    }

    listOf(R.id.popQuizChip, R.id.timerChip, R.id.recallTimerChip, R.id.attendanceChip,
        R.id.presentationsChip, R.id.galleryChip, R.id.threedFeatureChip).forEach { chip ->
        featuresDrawer.findViewById<View>(chip).setOnClickListener { runClassTool(teacher) { openClassTool(teacher, chip) } }
    }
    featuresDrawer.findViewWithTag<View>("lessonPlanEntry").setOnClickListener {
        runClassTool(teacher) { openLessonPlanDrawer(teacher) }
    }
}

/** Start Class: with the lesson's plan, or through RefetchLessonPlan when it is missing. */
fun FloatingWidgetService.restoreStartClassButton(teacher: Teacher) {
    isClassStarting = false
    startClassButton.isEnabled = true
    startClassButton.text = "Start Class"
    startClassButton.setBackgroundColor(Color.parseColor("#2196F3"))
    startClassButton.setOnClickListener {
        val plan = lessonPlanMap[teacherKey(teacher)]
        if (plan != null) {
            startLiveClass(teacher, plan)
        } else {
            isClassStarting = true
            startClassButton.isEnabled = false
            startClassButton.text = "Starting…"
            serviceScope.launch { refetchLessonPlan(teacher) }
        }
    }
}

/** Whether [teacher]'s lesson is the one whose class is live. */
private fun FloatingWidgetService.isLiveLesson(teacher: Teacher) =
    isClassStarted && activeClassTeacher?.let { teacherKey(it) } == teacherKey(teacher)

/** The tools are locked until the lesson's class is live: tapped before, its class starts first. */
private fun FloatingWidgetService.runClassTool(teacher: Teacher, action: () -> Unit) {
    if (isLiveLesson(teacher)) return action()
    if (isClassStarting) return
    isClassStarting = true
    val key = teacherKey(teacher)
    serviceScope.launch {
        autoStartClassThenRun(lessonPlanMap[key] ?: LessonPlanResponse(), teacher, key) {
            showFeaturesDrawer(teacher)
            action()
        }
    }
}

/** Opens the tool of the tapped chip for [teacher]'s lesson. */
fun FloatingWidgetService.openClassTool(teacher: Teacher, chip: Int) {
    val staffLessonId = currentStaffLesson?.staff_lesson_id ?: 0
    val firstBlock = currentLessonPlan?.data?.firstOrNull()
    when (chip) {
        R.id.popQuizChip -> startClassTool(Intent(this, QuizSelectionActivity::class.java)
            .putExtra("staffLessonId", staffLessonId)
            .putExtra("classroomId", teacher.classroomId)
            .putExtra("staffId", teacher.id)
            .putExtra("subjectId", teacher.subjectId)
            .putExtra("subjectSubId", teacher.subjectSubId)
            .putExtra("chapterId", firstBlock?.chapter_id ?: 0)
            .putExtra("classroomStd", teacher.classroomStd)
            .putExtra("lessonId", teacher.lessonId)
            .putExtra("teacherName", teacher.name))
        R.id.timerChip -> startClassTool(Intent(this, TimerActivity::class.java)
            .putExtra("is_dark_theme", isDarkTheme))
        R.id.recallTimerChip -> startClassTool(Intent(this, RandomRecallActivity::class.java)
            .putExtra("classroom_id", teacher.classroomId)
            .putExtra("staff_id", teacher.id)
            .putExtra("subject_id", teacher.subjectId)
            .putExtra("subject_sub_id", teacher.subjectSubId)
            .putExtra("lesson_id", teacher.lessonId)
            .putExtra("staff_lesson_id", staffLessonId)
            .putExtra("chapter_id", firstBlock?.chapter_id ?: 0)
            .putExtra("day", firstBlock?.icc_day ?: 0))
        // The setting fetched at sign in (without one, the manager's restrictive default:
        // class teacher only); the class teacher is the teacher whose class is live.
        R.id.attendanceChip -> if (AttendanceSettingManager.canTeacherMarkAttendance(
                attendanceSetting ?: AttendanceSetting(0, 0, 1), activeClassTeacher?.id == teacher.id)) {
            startClassTool(Intent(this, AttendanceActivity::class.java)
                .putExtra("classroom_id", teacher.classroomId)
                .putExtra("staff_id", teacher.id)
                .putExtra("subject_id", teacher.subjectId)
                .putExtra("subject_sub_id", teacher.subjectSubId)
                .putExtra("lesson_id", teacher.lessonId)
                .putExtra("attd_date", getCurrentDateString())
                .putExtra("is_dark_theme", isDarkTheme))
        } else showSnackbar("Your institute's attendance setting doesn't let you mark attendance for this class.")
        R.id.presentationsChip -> showSlidesDrawer(teacher)
        R.id.galleryChip -> showGalleryDrawer(teacher)
        R.id.threedFeatureChip -> showThreedDrawer(teacher)
    }
}

/** A tool opens over the board; the drawers come back when it sends its *_CLOSED broadcast. */
private fun FloatingWidgetService.startClassTool(intent: Intent) {
    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    hideDrawers()
}

/** The lesson plan drawer, in place of the drawers and the icon; back brings them again. */
fun FloatingWidgetService.openLessonPlanDrawer(teacher: Teacher) {
    val plan = currentLessonPlan ?: return showSnackbar("No lesson plan set up for this subject.")
    val icon = widgetView ?: return
    hideDrawers()
    icon.visibility = View.GONE
    LessonPlanActivity(this, windowManager, icon.layoutParams as WindowManager.LayoutParams, icon) {
        showDrawers()
    }.show(teacher, plan, isDarkTheme)
}
