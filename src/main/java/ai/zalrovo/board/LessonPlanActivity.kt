/*
 * Shows a lesson-plan drawer as an overlay window next to the floating widget. It themes the
 * drawer, fills its header and list, and runs a one-second main-thread timer that steps through
 * the plan's blocks. show() adds the view, restores or resets progress from SharedPreferences
 * keyed by teacher, classroom and sub-subject, and then starts the timer. dismiss() stops the
 * timer, removes the overlay, shows the floating layout again and calls the back callback. The
 * timer changes the block index, the seconds spent in the block and the item list, and the adapter
 * is given this object so it can read that progress.
 */
package ai.zalrovo.board

import ai.zalrovo.board.adapters.LessonPlanAdapter
import ai.zalrovo.board.models.GeneratedText
import ai.zalrovo.board.models.LessonPlanItem
import ai.zalrovo.board.models.LessonPlanResponse
import ai.zalrovo.board.models.Teacher

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

/**
 * This is a plain class, not an Android Activity. It keeps the injected WindowManager, floating
 * view and icon params so that dismiss() can put the floating widget back the way it was.
 */
class LessonPlanActivity(
    private val context: Context,
    private val windowManager: WindowManager,
    private val iconParams: WindowManager.LayoutParams,
    private val floatingLayout: View,
    private val onBackPressed: () -> Unit
) {

    companion object {
        private const val TAG = "LessonPlanActivity"
        private const val PREFS_NAME = "FloatingWidgetPrefs"
        /**
         * Stores the plan key of the most recent drawer. The block and elapsed keys are prefixed
         * with that plan key, for example "7_3_12_blockIndex".
         */
        private const val KEY_LAST_CONTEXT = "lastContext"
        private const val KEY_BLOCK_INDEX = "blockIndex"
        private const val KEY_ELAPSED_SECONDS = "elapsedSeconds"

        /**
         * These are dark and light pairs, and applyThemeToDrawer picks one colour from each pair.
         */
        private const val colorBgDeep       : Int = 0xFF1A1915.toInt()
        private const val colorBgPage       : Int = 0xFFF5F4EF.toInt()
        private const val colorDarkSurface2 : Int = 0xFF302E27.toInt()
        private const val colorBgElev       : Int = 0xFFFAF9F5.toInt()
        private const val colorInkInvert    : Int = 0xFFF5F4EF.toInt()
        private const val colorInkDefault   : Int = 0xFF1A1915.toInt()
        private const val colorDarkOutline  : Int = 0xFF4A4740.toInt()
        private const val colorHairline     : Int = 0xFFE8E7E2.toInt()
    }

    /**
     * Set in show() just before the view is added to the window, and cleared in dismiss().
     */
    private var drawerView: View? = null
    private val gson = Gson()

    private var currentBlockIndex: Int = 0
    private var elapsedSecondsInBlock: Int = 0
    private var lessonPlanItems: List<LessonPlanItem> = emptyList()
    private var timerHandler: Handler? = null
    private var timerRunnable: Runnable? = null

    /**
     * True only while the drawer view is attached to a window, so a second show() call is ignored.
     */
    val isShowing: Boolean
        get() = drawerView?.windowToken != null

    /**
     * restoreOrResetProgress must run before the adapter and the timer are created, so that
     * lessonPlanItems and the block index are already set when the first tick runs.
     */
    fun show(teacher: Teacher, lessonPlan: LessonPlanResponse, isDarkTheme: Boolean = true) {
        if (isShowing) {
            Log.w(TAG, "Drawer already visible — ignoring show()")
            return
        }

        val wrappedContext = ContextThemeWrapper(context, R.style.AppTheme)
        val view = LayoutInflater.from(wrappedContext).inflate(R.layout.lesson_plan_drawer, null)
        drawerView = view

        val metrics = context.resources.displayMetrics
        val drawerWidth = computeDrawerWidth(metrics)
        windowManager.addView(view, buildOverlayParams(drawerWidth))

        applyThemeToDrawer(view, isDarkTheme)
        bindHeaderText(view, teacher, lessonPlan)
        restoreOrResetProgress(teacher, lessonPlan)

        val recyclerView = view.findViewById<RecyclerView>(R.id.lessonPlanRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = LessonPlanAdapter(lessonPlan.data, this, isDarkTheme)

        startProgressTimer(recyclerView, teacher)

        view.findViewById<LinearLayout>(R.id.backContainer).setOnClickListener {
            dismiss()
        }
    }

    /**
     * stopTimer runs even when no drawer exists. If drawerView is null the method returns early,
     * so the floating layout and the callback are left untouched.
     */
    fun dismiss() {
        stopTimer()

        val view = drawerView ?: return
        try {
            // The view is only removed when it is attached, and any failure is logged so the
            // cleanup below still runs.
            if (view.windowToken != null) windowManager.removeView(view)
        } catch (e: Exception) {
            Log.e(TAG, "Error removing lesson plan drawer: ${e.message}")
        }
        drawerView = null

        floatingLayout.visibility = View.VISIBLE
        try {
            windowManager.updateViewLayout(floatingLayout, iconParams)
        } catch (e: Exception) {
            Log.w(TAG, "Could not update floating layout: ${e.message}")
        }

        onBackPressed()
    }

    /**
     * The lookups are nullable, so the layout can leave out any of these views without causing a
     * crash.
     */
    private fun applyThemeToDrawer(view: View, dark: Boolean) {
        val pageColor     = if (dark) colorBgDeep      else colorBgPage
        val surfaceColor  = if (dark) colorDarkSurface2 else colorBgElev
        val inkColor      = if (dark) colorInkInvert   else colorInkDefault
        val borderColor   = if (dark) colorDarkOutline  else colorHairline

        view.setBackgroundColor(pageColor)

        view.findViewById<LinearLayout?>(R.id.backContainer)?.setBackgroundColor(surfaceColor)
        view.findViewById<AppCompatImageView?>(R.id.lessonPlanBackArrow)?.setColorFilter(inkColor)
        view.findViewById<TextView?>(R.id.chapterTitle)?.setTextColor(inkColor)
        view.findViewById<View?>(R.id.lessonPlanDivider)?.setBackgroundColor(borderColor)
        view.findViewById<RecyclerView?>(R.id.lessonPlanRecyclerView)?.setBackgroundColor(pageColor)
    }

    /**
     * Screens under 600dp smallest width get the full width. Other screens get 40% of the width,
     * clamped to at least 300dp and at most 90% of the width. For example, 2000px at density 2
     * gives 800, which lies within 600..1800. 1200px at density 3 gives 480, which is raised to
     * 900.
     */
    private fun computeDrawerWidth(metrics: android.util.DisplayMetrics): Int {
        val smallestWidthDp = context.resources.configuration.smallestScreenWidthDp
        return if (smallestWidthDp < 600) {
            metrics.widthPixels
        } else {
            (metrics.widthPixels * 0.40f).toInt()
                .coerceAtLeast((300 * metrics.density).toInt())
                .coerceAtMost((metrics.widthPixels * 0.90f).toInt())
        }
    }

    /**
     * TYPE_APPLICATION_OVERLAY is used from API 26 and TYPE_PHONE before that. The side comes from
     * the same isOnLeft preference as the widget and defaults to the left. FLAG_NOT_FOCUSABLE
     * keeps key focus away from the drawer, so closing it relies on the back container's click
     * listener.
     */
    private fun buildOverlayParams(drawerWidth: Int): WindowManager.LayoutParams {
        val isOnLeft = context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean("isOnLeft", true)
        return WindowManager.LayoutParams(
            drawerWidth,
            WindowManager.LayoutParams.MATCH_PARENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = if (isOnLeft) Gravity.START or Gravity.TOP else Gravity.END or Gravity.TOP
            x = 0; y = 0
        }
    }

    /**
     * The chapter name comes from names_dict, or from the teacher if that is missing. The day
     * comes from names_dict, then from the first block's icc_day, then defaults to 1. The result
     * looks like "Fractions (Day 2)\nMaths • Topics: A, B".
     */
    private fun bindHeaderText(view: View, teacher: Teacher, lessonPlan: LessonPlanResponse) {
        val chapterTitle = view.findViewById<TextView>(R.id.chapterTitle)
        val topicsString = buildTopicsString(lessonPlan)
        val namesDict = lessonPlan.names_dict
        val chapterName = namesDict?.chapter_name ?: teacher.chapterName
        val iccDay = namesDict?.icc_day ?: lessonPlan.data.firstOrNull()?.icc_day ?: 1
        chapterTitle.text = "$chapterName (Day $iccDay)\n${teacher.subjectSubName}$topicsString"
    }

    /**
     * Only the first block's generated_text is parsed. A missing block, an empty topic list or a
     * parse error all return "".
     */
    private fun buildTopicsString(lessonPlan: LessonPlanResponse): String {
        return try {
            val firstBlock = lessonPlan.data.firstOrNull() ?: return ""
            val generatedText = gson.fromJson(firstBlock.generated_text, GeneratedText::class.java)
            val topicNames = generatedText.topics?.joinToString(", ") { it.topic_name }
            if (topicNames.isNullOrEmpty()) "" else " • Topics: $topicNames"
        } catch (e: Exception) {
            Log.w(TAG, "Could not parse topics: ${e.message}"); ""
        }
    }

    // -------------------------------------------------------------------------
    // Progress tracking
    // -------------------------------------------------------------------------

    private fun restoreOrResetProgress(teacher: Teacher, lessonPlan: LessonPlanResponse) {
        // Saved progress is reused only when the last stored key matches this plan. Otherwise the
        // plan key becomes the last context and its counters are written as zero, so returning to
        // an earlier plan starts it again from the beginning.
        lessonPlanItems = lessonPlan.data
        val key = lessonPlanKey(teacher)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedContext = prefs.getString(KEY_LAST_CONTEXT, null)

        if (savedContext == key) {
            currentBlockIndex = prefs.getInt("${key}_$KEY_BLOCK_INDEX", 0)
            elapsedSecondsInBlock = prefs.getInt("${key}_$KEY_ELAPSED_SECONDS", 0)
        } else {
            currentBlockIndex = 0
            elapsedSecondsInBlock = 0
            prefs.edit()
                .putString(KEY_LAST_CONTEXT, key)
                .putInt("${key}_$KEY_BLOCK_INDEX", 0)
                .putInt("${key}_$KEY_ELAPSED_SECONDS", 0)
                .apply()
        }
    }

    private fun startProgressTimer(recyclerView: RecyclerView, teacher: Teacher) {
        stopTimer()

        val key = lessonPlanKey(teacher)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // The handler runs on the main looper, so the adapter notifications happen on the UI
        // thread.
        timerHandler = Handler(Looper.getMainLooper())
        timerRunnable = object : Runnable {
            override fun run() {
                // Once the index passes the last block, the runnable returns without posting
                // itself again, which ends the ticking for good.
                if (currentBlockIndex >= lessonPlanItems.size) return

                val item = lessonPlanItems[currentBlockIndex]
                val parsed = try {
                    gson.fromJson(item.generated_text, GeneratedText::class.java)
                } catch (e: Exception) {
                    // If parsing fails, the block is treated as lasting 10 minutes.
                    GeneratedText("Content unavailable", 10, "", emptyList())
                }

                // time is in minutes and each tick is one second. For example, time 5 means the
                // block advances on its 300th tick.
                val blockDurationSeconds = (parsed?.time ?: 10) * 60
                elapsedSecondsInBlock++

                if (elapsedSecondsInBlock >= blockDurationSeconds) {
                    // When a block finishes, both the row being left and the new current row are
                    // redrawn.
                    elapsedSecondsInBlock = 0
                    currentBlockIndex++
                    if (currentBlockIndex > 0) {
                        recyclerView.adapter?.notifyItemChanged(currentBlockIndex - 1)
                    }
                    if (currentBlockIndex < lessonPlanItems.size) {
                        recyclerView.adapter?.notifyItemChanged(currentBlockIndex)
                    }
                } else {
                    recyclerView.adapter?.notifyItemChanged(currentBlockIndex)
                }

                // The position is saved on every tick, so reopening the same plan resumes at
                // roughly the same second.
                prefs.edit()
                    .putInt("${key}_$KEY_BLOCK_INDEX", currentBlockIndex)
                    .putInt("${key}_$KEY_ELAPSED_SECONDS", elapsedSecondsInBlock)
                    .apply()

                // Elapsed time counts ticks, not wall-clock time, so time spent while the drawer
                // is closed is not counted.
                timerHandler?.postDelayed(this, 1000L)
            }
        }
        // The first tick runs straight away, so one second is counted as soon as show() runs.
        timerHandler?.post(timerRunnable!!)
    }

    /**
     * startProgressTimer calls this first, which prevents two runnables from ticking the same
     * counters.
     */
    private fun stopTimer() {
        timerRunnable?.let { timerHandler?.removeCallbacks(it) }
        timerHandler = null
        timerRunnable = null
    }

    /**
     * These return the values from the last tick. dismiss() does not reset them.
     */
    fun getCurrentBlockIndex() = currentBlockIndex
    fun getElapsedSecondsInBlock() = elapsedSecondsInBlock

    /**
     * For example, teacher id 7, classroom 3 and sub-subject 12 give "7_3_12".
     */
    private fun lessonPlanKey(teacher: Teacher) =
        "${teacher.id}_${teacher.classroomId}_${teacher.subjectSubId}"
}
