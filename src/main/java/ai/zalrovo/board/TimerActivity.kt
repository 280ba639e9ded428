/*
 * Runs a countdown timer screen. A setup view offers five preset durations and a dialog for a
 * custom seconds or MM:SS entry, and choosing either fades to the timer view and starts a
 * CountDownTimer. Each 100 ms tick updates the MM:SS text and queues a pie-sector render on a
 * single background thread into one shared bitmap; in the last ten seconds each tick also beeps
 * and recolors the digits. timeLeftInMillis and initialTimeInMillis carry the duration through
 * start, pause, resume, reset and stop, while currentScreen gates delayed starts. Theme colors
 * come from the launch intent and from a THEME_CHANGED broadcast.
 */
package ai.zalrovo.board

import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.abs

class TimerActivity : AppCompatActivity() {

    /**
     * These lateinit view fields stay unset until initializeViews runs, so onCreate must call it
     * before applyTheme, any listener setup, or anything else that reads them.
     */
    private lateinit var headerTitle: TextView
    private lateinit var backButton: ImageView
    private lateinit var timerDisplay: TextView
    private lateinit var timerStatusLabel: TextView
    private lateinit var pauseButton: Button
    private lateinit var stopButton: Button
    private lateinit var resetButton: Button
    private lateinit var setupContainer: LinearLayout
    private lateinit var timerContainer: LinearLayout
    private lateinit var controlsContainer: LinearLayout
    private lateinit var defaultTimesContainer: LinearLayout
    private lateinit var customDurationButton: Button
    private lateinit var circularProgressView: View
    private lateinit var sectorProgress: android.widget.ImageView

    /**
     * Null until the first start. Each start cancels the previous instance before replacing it, so
     * only one countdown ticks at a time.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Remaining milliseconds, rewritten on every tick. Pause keeps the last tick's value so that
     * resume can continue from it.
     */
    private var timeLeftInMillis: Long = 60_000
    /**
     * Full length of the current run. It is the denominator for sector progress, and reset and
     * stop restore timeLeftInMillis to it. Both fields start at 60_000, matching defaultTimes[0].
     */
    private var initialTimeInMillis: Long = 60_000
    /**
     * The pause button reads this to decide whether a tap pauses or resumes.
     */
    private var isTimerRunning = false
    /**
     * Index into defaultTimes of the highlighted preset. applyTheme skips this column so it keeps
     * its selected styling.
     */
    private var selectedTimeIndex = 0
    /**
     * 0 means the setup view and 1 means the timer view. It is set before the transition
     * animations finish, so delayed startTimer calls and the back key see the target screen.
     */
    private var currentScreen = 0
    /**
     * Built once by preInflateCustomDialog and reused on every open.
     */
    private var customDialog: AlertDialog? = null
    /**
     * Spins circularProgressView once over the run. startTimer rewrites its duration to the time
     * remaining.
     */
    private lateinit var progressAnimator: ObjectAnimator

    /**
     * Preset lengths in milliseconds, one to five minutes. Their order matches the "1"–"5" labels
     * built in setupDefaultTimes, by index.
     */
    private val defaultTimes = listOf(60_000L, 120_000L, 180_000L, 240_000L, 300_000L)
    /**
     * Last second that already beeped, or -1 when none has. Ticks arrive about ten times per
     * second, so without this each final second would beep repeatedly.
     */
    private var lastSecondPlayed = -1

    private var isDark = true

    /**
     * One worker thread, so sector renders queue and run strictly one after another.
     */
    private val renderExecutor = Executors.newSingleThreadExecutor()
    /**
     * All delayed UI work here is posted through this handler, which lets onDestroy cancel it in
     * one call.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Progress (0..1) of the last sector render. The value -1 differs from any real progress by at
     * least 1, which forces the next render.
     */
    private var lastRenderedProgress = -1f
    /**
     * Created lazily together with sectorCanvas and guarded by the activity's lock. Both are
     * shared by the background render and updateSectorProgress.
     */
    private var sectorBitmap: Bitmap? = null
    private var sectorCanvas: Canvas? = null

    /**
     * Anti-aliased fill paint used for the pie sector, so the arc edge is smoothed.
     */
    private val sectorPaint = Paint().apply {
        color = android.graphics.Color.parseColor("#557B2FFF")
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    /**
     * With CLEAR mode, drawPaint wipes every pixel to transparent, so each render starts from an
     * empty bitmap.
     */
    private val clearPaint = Paint().apply {
        xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR)
    }

    /**
     * These five colors are vars that resolveThemeColors swaps between dark and light values. The
     * accent, warning and danger colors below are the same in both themes.
     */
    private var colorText   = android.graphics.Color.parseColor("#F0F0F8")
    private var colorMuted  = android.graphics.Color.parseColor("#7A7A9A")
    private var colorBg     = android.graphics.Color.parseColor("#08080F")
    private var colorHeader = android.graphics.Color.parseColor("#CC000000")
    private var colorDivider= android.graphics.Color.parseColor("#0FFFFFFF")
    private val colorAccent  = android.graphics.Color.parseColor("#7B2FFF")
    private val colorAccent2 = android.graphics.Color.parseColor("#A855F7")
    private val colorWarning = android.graphics.Color.parseColor("#C084FC")
    internal val colorDanger  = android.graphics.Color.parseColor("#EF4444")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timer)
        // If the launch intent lacks the extra, the screen uses the dark theme.
        isDark = intent.getBooleanExtra("is_dark_theme", true)
        resolveThemeColors()
        initializeViews()
        applyTheme()
        setupClickListeners()
        setupDefaultTimes()
        showSetupScreen()
        // Runs after applyTheme, when dialogView is still null. The dialog is therefore themed
        // inside preInflateCustomDialog itself.
        preInflateCustomDialog()
        // Registered as not exported, so other apps cannot deliver THEME_CHANGED to this receiver.
        // onDestroy unregisters it.
        ContextCompat.registerReceiver(this, themeReceiver, android.content.IntentFilter("ai.zalrovo.board.THEME_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Changes only the stored color values. applyTheme has to follow to push them onto the views.
     */
    private fun resolveThemeColors() {
        colorBg      = android.graphics.Color.parseColor(if (isDark) "#08080F" else "#F5F4EF")
        colorHeader  = android.graphics.Color.parseColor(if (isDark) "#CC000000" else "#FAFAF5")
        colorText    = android.graphics.Color.parseColor(if (isDark) "#F0F0F8" else "#1A1915")
        colorMuted   = android.graphics.Color.parseColor(if (isDark) "#7A7A9A" else "#6B6B6B")
        colorDivider = android.graphics.Color.parseColor(if (isDark) "#0FFFFFFF" else "#22000000")
    }

    /**
     * Views looked up by id are skipped through ?. if the layout lacks them. The timer digits are
     * white in both themes, and the dialog is re-themed only once it has been inflated.
     */
    private fun applyTheme() {
        findViewById<LinearLayout>(R.id.timerRoot)?.setBackgroundColor(colorBg)
        findViewById<LinearLayout>(R.id.headerContainer)?.setBackgroundColor(colorHeader)
        headerTitle.setTextColor(colorText)
        backButton.setColorFilter(colorText)
        findViewById<View>(R.id.headerDivider)?.setBackgroundColor(colorDivider)
        findViewById<TextView>(R.id.setupHeading)?.setTextColor(colorText)
        val timeSelDrawable = if (isDark) R.drawable.time_button_unselected else R.drawable.time_button_unselected_light
        for (i in 0 until defaultTimesContainer.childCount) {
            // Safe casts skip any child that is not a column holding a Button followed by a
            // TextView.
            val col = defaultTimesContainer.getChildAt(i) as? LinearLayout ?: continue
            val b = col.getChildAt(0) as? Button ?: continue
            val t = col.getChildAt(1) as? TextView ?: continue
            if (i != selectedTimeIndex) {
                b.setBackgroundResource(timeSelDrawable)
                b.setTextColor(colorMuted)
                t.setTextColor(colorMuted)
            }
        }
        timerDisplay.setTextColor(android.graphics.Color.WHITE)
        dialogView?.let { applyDialogTheme(it) }
        val pillDrawable = if (isDark) R.drawable.ctrl_pill_glass else R.drawable.ctrl_pill_glass_light
        val pillTextColor = android.graphics.Color.parseColor(if (isDark) "#F0F0F8" else "#1A1915")
        pauseButton.setBackgroundResource(pillDrawable)
        resetButton.setBackgroundResource(pillDrawable)
        pauseButton.setTextColor(pillTextColor)
        resetButton.setTextColor(pillTextColor)
    }

    /**
     * Colors the dialog's views for the current isDark. Every lookup is null-tolerant, so a layout
     * missing an id simply leaves that view alone.
     */
    private fun applyDialogTheme(v: View) {
        v.findViewById<LinearLayout>(R.id.dialogRoot)?.setBackgroundResource(
            if (isDark) R.drawable.dialog_background else R.drawable.dialog_background_light
        )
        (v as? LinearLayout)?.getChildAt(1)?.setBackgroundResource(
            if (isDark) R.drawable.toggle_track_bg else R.drawable.toggle_track_bg_light
        )
        val inputDrawable = if (isDark) R.drawable.input_background else R.drawable.input_background_light
        v.findViewById<EditText>(R.id.secondsInput)?.setBackgroundResource(inputDrawable)
        v.findViewById<EditText>(R.id.minutesInput)?.setBackgroundResource(inputDrawable)
        val hintColor = android.graphics.Color.parseColor(if (isDark) "#2A2A4A" else "#AAAAAA")
        v.findViewById<EditText>(R.id.secondsInput)?.setHintTextColor(hintColor)
        v.findViewById<EditText>(R.id.minutesInput)?.setHintTextColor(hintColor)
        v.findViewById<TextView>(R.id.dialogTitle)?.setTextColor(colorText)
        v.findViewById<TextView>(R.id.durationLabel)?.setTextColor(colorMuted)
        v.findViewById<TextView>(R.id.quickPickLabel)?.setTextColor(colorMuted)
        v.findViewById<TextView>(R.id.dialogCloseBtn)?.setTextColor(colorMuted)
        v.findViewById<TextView>(R.id.inputUnitLabel)?.setTextColor(colorMuted)
        v.findViewById<EditText>(R.id.secondsInput)?.setTextColor(colorText)
        v.findViewById<EditText>(R.id.minutesInput)?.setTextColor(colorText)
        listOf(R.id.chip30s, R.id.chip60s, R.id.chip120s, R.id.chip300s, R.id.chip600s).forEach {
            v.findViewById<TextView>(it)?.setTextColor(colorMuted)
        }
        v.findViewById<Button>(R.id.cancelButton)?.setTextColor(colorMuted)
        // Only the unselected mode button is muted here. The selected one keeps the white text set
        // by applyInputMode or switchInputMode.
        if (dialogSelectedMode == "seconds") v.findViewById<Button>(R.id.minutesButton)?.setTextColor(colorMuted)
        else v.findViewById<Button>(R.id.secondsButton)?.setTextColor(colorMuted)
    }

    private fun initializeViews() {
        headerTitle           = findViewById(R.id.headerTitle)
        backButton            = findViewById(R.id.backButton)
        timerDisplay          = findViewById(R.id.timerDisplay)
        timerStatusLabel      = findViewById(R.id.timerStatusLabel)
        pauseButton           = findViewById(R.id.pauseButton)
        stopButton            = findViewById(R.id.stopButton)
        resetButton           = findViewById(R.id.resetButton)
        setupContainer        = findViewById(R.id.setupContainer)
        timerContainer        = findViewById(R.id.timerContainer)
        controlsContainer     = findViewById(R.id.controlsContainer)
        defaultTimesContainer = findViewById(R.id.defaultTimesContainer)
        customDurationButton  = findViewById(R.id.customDurationButton)
        circularProgressView  = findViewById(R.id.circularProgressView)
        sectorProgress        = findViewById(R.id.sectorProgress)

        headerTitle.text = "Timer"

        // The 1 s duration is a placeholder that startTimer replaces with the remaining time. The
        // linear interpolator keeps the turn in step with elapsed time.
        progressAnimator = ObjectAnimator.ofFloat(circularProgressView, "rotation", 0f, 360f).apply {
            duration = 1_000L
            interpolator = LinearInterpolator()
        }

        // Hidden at first; showTimerScreen fades it in once the timer view appears.
        timerStatusLabel.alpha = 0f
    }

    /**
     * Either "seconds" or "minutes". It decides which input the Set button parses and which mode
     * button looks selected.
     */
    private var dialogSelectedMode = "seconds"
    private var dialogView: View? = null

    /**
     * Inflated with a null parent because the AlertDialog hosts the view. Both the Cancel and
     * close controls hide the keyboard before dismissing, and the dismiss listener also covers
     * back presses and outside taps.
     */
    private fun preInflateCustomDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_custom_duration, null)
        dialogView = view
        applyDialogTheme(view)
        wireDialogViews(view)
        val themeRes = if (isDark) R.style.DarkGlassDialog else R.style.LightGlassDialog
        val dialog = AlertDialog.Builder(this, themeRes)
            .setView(view).create()
        // A transparent window background lets the dialogRoot drawable define the dialog's visible
        // shape.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setOnDismissListener { hideKeyboard(view) }
        customDialog = dialog
        view.findViewById<Button>(R.id.cancelButton)?.setOnClickListener {
            hideKeyboard(view); dialog.dismiss()
        }
        view.findViewById<TextView>(R.id.dialogCloseBtn)?.setOnClickListener {
            hideKeyboard(view); dialog.dismiss()
        }
    }

    /**
     * Wires every control inside the dialog. All handlers share the local view references and the
     * dialogSelectedMode field, and each one hides the keyboard before acting.
     */
    private fun wireDialogViews(view: View) {
        val secondsInput    = view.findViewById<EditText>(R.id.secondsInput)
        val minutesInput    = view.findViewById<EditText>(R.id.minutesInput)
        val secondsButton   = view.findViewById<Button>(R.id.secondsButton)
        val minutesButton   = view.findViewById<Button>(R.id.minutesButton)
        val setButton       = view.findViewById<Button>(R.id.setButton)
        val inputUnitLabel  = view.findViewById<TextView>(R.id.inputUnitLabel)

        dialogSelectedMode = "seconds"
        applyInputMode("seconds", secondsInput, minutesInput, secondsButton, minutesButton, inputUnitLabel)

        // The Done key only closes the keyboard. Returning true consumes the action, so it never
        // submits anything on its own.
        secondsInput.imeOptions = EditorInfo.IME_ACTION_DONE
        minutesInput.imeOptions = EditorInfo.IME_ACTION_DONE
        secondsInput.setOnEditorActionListener { v, _, _ ->
            hideKeyboard(v); true
        }
        minutesInput.setOnEditorActionListener { v, _, _ ->
            hideKeyboard(v); true
        }

        secondsButton.setOnClickListener {
            hideKeyboard(secondsInput); hideKeyboard(minutesInput)
            // A tap on the mode that is already active returns early, so the fade and pulse
            // animations do not replay.
            if (dialogSelectedMode == "seconds") return@setOnClickListener
            dialogSelectedMode = "seconds"
            switchInputMode(secondsInput, minutesInput, secondsButton, minutesButton, inputUnitLabel, "seconds")
        }
        minutesButton.setOnClickListener {
            hideKeyboard(secondsInput); hideKeyboard(minutesInput)
            if (dialogSelectedMode == "minutes") return@setOnClickListener
            dialogSelectedMode = "minutes"
            switchInputMode(secondsInput, minutesInput, secondsButton, minutesButton, inputUnitLabel, "minutes")
        }

        // Inserts a colon before the last two digits (MM:SS)
        minutesInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s == null) return
                // Strips any existing colon and regroups the digits. Typing 1, 2, 3 gives "123"
                // and then "1:23"; a further 4 gives "1:234", which is regrouped to "12:34". Fewer
                // than three digits are left as typed.
                val digits = s.toString().replace(":", "")
                if (digits.length >= 3) {
                    val formatted = digits.dropLast(2) + ":" + digits.takeLast(2)
                    // The comparison, together with removing the watcher around setText, stops the
                    // watcher's own edit from re-triggering it.
                    if (s.toString() != formatted) {
                        minutesInput.removeTextChangedListener(this)
                        minutesInput.setText(formatted)
                        minutesInput.setSelection(formatted.length)
                        minutesInput.addTextChangedListener(this)
                    }
                }
            }
        })

        // Maps each quick-pick chip to a duration in seconds. A chip press forces seconds mode,
        // fills that field, and plays an 80 ms shrink-and-back pulse.
        mapOf(
            R.id.chip30s to "30", R.id.chip60s to "60",
            R.id.chip120s to "120", R.id.chip300s to "300", R.id.chip600s to "600"
        ).forEach { (id, secs) ->
            view.findViewById<TextView>(id)?.setOnClickListener { chip ->
                hideKeyboard(secondsInput); hideKeyboard(minutesInput)
                if (dialogSelectedMode != "seconds") {
                    dialogSelectedMode = "seconds"
                    switchInputMode(secondsInput, minutesInput, secondsButton, minutesButton, inputUnitLabel, "seconds")
                }
                secondsInput.setText(secs)
                secondsInput.setSelection(secs.length)
                chip.animate().scaleX(0.92f).scaleY(0.92f).setDuration(80)
                    .withEndAction { chip.animate().scaleX(1f).scaleY(1f).setDuration(80).start() }.start()
            }
        }

        setButton.setOnClickListener {
            hideKeyboard(secondsInput); hideKeyboard(minutesInput)
            // Minutes input has its colon removed before parsing; for example, "2:05" becomes
            // "205", which means 2 min 5 s, or 125_000 ms. An unknown mode yields null.
            val millis = when (dialogSelectedMode) {
                "seconds" -> parseSecondsInput(secondsInput.text.toString())
                "minutes" -> parseMinutesInput(minutesInput.text.toString().replace(":", ""))
                else      -> null
            }
            // A parse failure has already shown its own toast, and the dialog stays open with the
            // input intact.
            if (millis != null && millis > 0) {
                timeLeftInMillis = millis; initialTimeInMillis = millis
                val totalSec = millis / 1000
                val mins = totalSec / 60; val secs = totalSec % 60
                // For 125_000 ms this gives 125 s, split into 2 min and 5 s, so the label is "2m
                // 5s". A run under a minute shows only seconds, such as "45s".
                val label = if (mins > 0) "${mins}m ${secs}s" else "${secs}s"
                Toast.makeText(this, "Timer set to $label", Toast.LENGTH_SHORT).show()
                customDialog?.dismiss()
                // Clears the fields and returns to seconds mode, so the next open starts fresh.
                resetDialogState(secondsInput, minutesInput, secondsButton, minutesButton, inputUnitLabel)
                startTimerWithAnimation()
            }
        }
    }

    /**
     * Uses the view's window token, so it works for fields in the dialog's window as well.
     * Clearing focus stops the field from reclaiming the keyboard.
     */
    private fun hideKeyboard(view: View) {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
        view.clearFocus()
    }

    /**
     * Sets the mode instantly, with no animation. A mode string other than "seconds" or "minutes"
     * changes nothing.
     */
    private fun applyInputMode(mode: String, sec: EditText, min: EditText, sb: Button, mb: Button, label: TextView) {
        if (mode == "seconds") {
            sec.visibility = View.VISIBLE; min.visibility = View.GONE
            sb.setBackgroundResource(R.drawable.mode_button_selected); sb.setTextColor(android.graphics.Color.WHITE)
            mb.setBackgroundResource(R.drawable.mode_button_unselected); mb.setTextColor(colorMuted)
            label.text = "SEC"
        } else if (mode == "minutes") {
            sec.visibility = View.GONE; min.visibility = View.VISIBLE
            mb.setBackgroundResource(R.drawable.mode_button_selected); mb.setTextColor(android.graphics.Color.WHITE)
            sb.setBackgroundResource(R.drawable.mode_button_unselected); sb.setTextColor(colorMuted)
            label.text = "MIN"
        }
    }

    /**
     * Animated version of applyInputMode. Any mode other than "seconds" is treated as minutes
     * here.
     */
    private fun switchInputMode(sec: EditText, min: EditText, sb: Button, mb: Button, label: TextView, newMode: String) {
        val outgoing = if (newMode == "seconds") min else sec
        val incoming = if (newMode == "seconds") sec else min
        // The outgoing field fades out over 120 ms. Only then does it swap with the incoming
        // field, which fades in over 140 ms. The outgoing alpha is restored to 1 so a later switch
        // shows that field fully.
        outgoing.animate().alpha(0f).setDuration(120).withEndAction {
            outgoing.visibility = View.GONE; outgoing.alpha = 1f
            incoming.alpha = 0f; incoming.visibility = View.VISIBLE
            incoming.animate().alpha(1f).setDuration(140).start()
        }.start()
        // Button styling changes immediately, without waiting for the field fade to finish.
        if (newMode == "seconds") {
            sb.setBackgroundResource(R.drawable.mode_button_selected); sb.setTextColor(android.graphics.Color.WHITE)
            mb.setBackgroundResource(R.drawable.mode_button_unselected); mb.setTextColor(colorMuted)
            label.text = "SEC"
        } else {
            mb.setBackgroundResource(R.drawable.mode_button_selected); mb.setTextColor(android.graphics.Color.WHITE)
            sb.setBackgroundResource(R.drawable.mode_button_unselected); sb.setTextColor(colorMuted)
            label.text = "MIN"
        }
        val accentBtn = if (newMode == "seconds") sb else mb
        accentBtn.animate().scaleX(1.04f).scaleY(1.04f).setDuration(100)
            .withEndAction { accentBtn.animate().scaleX(1f).scaleY(1f).setDuration(100).start() }.start()
    }

    private fun resetDialogState(sec: EditText, min: EditText, sb: Button, mb: Button, label: TextView) {
        dialogSelectedMode = "seconds"
        sec.text?.clear(); min.text?.clear()
        // Restores alpha in case a mode-switch fade was interrupted mid-animation.
        sec.alpha = 1f; min.alpha = 1f
        applyInputMode("seconds", sec, min, sb, mb, label)
    }

    private fun showCustomDurationDialog() {
        // Rebuilds the dialog if it was never built. It is re-themed on every open because a theme
        // broadcast may have arrived since inflation. The isShowing check prevents a second show
        // call.
        val dialog = customDialog ?: run { preInflateCustomDialog(); customDialog!! }
        dialogView?.let { applyDialogTheme(it) }
        if (!dialog.isShowing) dialog.show()
    }

    /**
     * Builds one column per preset, each holding a digit button over a "min" caption. Layout
     * weight 1 gives the columns equal widths; margins, padding and the 180 button height are raw
     * pixels.
     */
    private fun setupDefaultTimes() {
        val labels = listOf("1", "2", "3", "4", "5")
        val timeSelDrawable = if (isDark) R.drawable.time_button_unselected else R.drawable.time_button_unselected_light
        labels.forEachIndexed { index, label ->
            val col = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    setMargins(10, 0, 10, 0)
                }
                gravity = android.view.Gravity.CENTER
            }
            val button = Button(this).apply {
                text = label
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 180).apply {
                    setMargins(4, 4, 4, 4)
                }
                setPadding(16, 16, 16, 16)
                textSize = 32f
                setTextColor(colorMuted)
                setBackgroundResource(timeSelDrawable)
                elevation = 4f
                tag = index
                setOnClickListener {
                    it.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
                    selectDefaultTime(index)
                    // The 150 ms delay matches the 150 ms highlight animation in selectDefaultTime
                    // before the screen change starts.
                    mainHandler.postDelayed({ startTimerWithAnimation() }, 150)
                }
            }
            val unit = TextView(this).apply {
                text = "min"
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 10, 0, 0) }
                textSize = 13f
                setTextColor(colorMuted)
                gravity = android.view.Gravity.CENTER
                letterSpacing = 0.12f
            }
            col.addView(button); col.addView(unit)
            defaultTimesContainer.addView(col)
        }
        // Highlights the first preset and sets a 60_000 ms duration before any tap.
        selectDefaultTime(0)
    }

    /**
     * Stores the preset's length as both the remaining and the initial time; index 2, for example,
     * gives 180_000. The selected button enlarges and lifts while the others return to normal. The
     * unchecked casts require every container child to be a column built by setupDefaultTimes.
     */
    private fun selectDefaultTime(index: Int) {
        selectedTimeIndex = index
        timeLeftInMillis = defaultTimes[index]; initialTimeInMillis = timeLeftInMillis
        val timeSelDrawable = if (isDark) R.drawable.time_button_unselected else R.drawable.time_button_unselected_light
        for (i in 0 until defaultTimesContainer.childCount) {
            val col = defaultTimesContainer.getChildAt(i) as LinearLayout
            val b   = col.getChildAt(0) as Button
            val t   = col.getChildAt(1) as TextView
            if (i == index) {
                b.setBackgroundResource(R.drawable.time_button_selected)
                b.setTextColor(android.graphics.Color.parseColor("#1A1A2E")); t.setTextColor(colorAccent2)
                b.animate().scaleX(1.08f).scaleY(1.08f).translationZ(12f).setDuration(150).start()
            } else {
                b.setBackgroundResource(timeSelDrawable)
                b.setTextColor(colorMuted); t.setTextColor(colorMuted)
                b.animate().scaleX(1f).scaleY(1f).translationZ(4f).setDuration(150).start()
            }
        }
    }

    private fun setupClickListeners() {
        backButton.setOnClickListener { it.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY); finish() }
        // Pause and resume share one button, chosen by isTimerRunning.
        pauseButton.setOnClickListener { it.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY); if (isTimerRunning) pauseTimer() else resumeTimer() }
        stopButton.setOnClickListener  { it.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY); stopTimer() }
        resetButton.setOnClickListener { it.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY); resetTimer() }
        customDurationButton.setOnClickListener { it.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY); showCustomDurationDialog() }
    }

    /**
     * Switches views instantly, stops the rotation, and clears the sector to empty. It also
     * restores the digits' color and alpha, which the countdown and pause may have changed.
     */
    private fun showSetupScreen() {
        currentScreen = 0
        setupContainer.visibility = View.VISIBLE; timerContainer.visibility = View.GONE; controlsContainer.visibility = View.GONE
        circularProgressView.rotation = 0f; progressAnimator.cancel(); updateSectorProgress(0f)
        timerDisplay.setTextColor(android.graphics.Color.WHITE)
        timerDisplay.alpha = 1f
        timerStatusLabel.animate().alpha(0f).setDuration(180).start()
    }

    private fun showTimerScreen() {
        // Set before the fade so that the delayed startTimer passes its currentScreen check.
        currentScreen = 1
        // Setup fades out over 220 ms; the timer and controls then slide up and fade in over 260
        // ms, and the digits are refreshed to show the chosen duration.
        setupContainer.animate().alpha(0f).setDuration(220).setInterpolator(DecelerateInterpolator())
            .withEndAction {
                setupContainer.visibility = View.GONE
                timerContainer.visibility = View.VISIBLE; controlsContainer.visibility = View.VISIBLE
                timerContainer.alpha = 0f; controlsContainer.alpha = 0f
                timerContainer.translationY = 30f; controlsContainer.translationY = 20f
                timerContainer.animate().alpha(1f).translationY(0f).setDuration(260).setInterpolator(DecelerateInterpolator()).start()
                controlsContainer.animate().alpha(1f).translationY(0f).setDuration(260).setInterpolator(DecelerateInterpolator()).start()
                updateTimerDisplay()
                timerStatusLabel.animate().alpha(1f).setDuration(260).start()
            }.start()
    }

    /**
     * The 270 ms delay is longer than the 220 ms fade-out, so the countdown begins after the timer
     * view has been swapped in.
     */
    private fun startTimerWithAnimation() { showTimerScreen(); mainHandler.postDelayed({ startTimer() }, 270) }

    private fun startTimer() {
        // A start delayed by the screen change or by reset's fades is dropped once stop, back or
        // closing has left the timer screen.
        if (currentScreen != 1 || isFinishing) return
        // A non-positive duration starts nothing and shows a toast.
        if (timeLeftInMillis <= 0) { Toast.makeText(this, "Please set a time first", Toast.LENGTH_SHORT).show(); return }
        lastSecondPlayed = -1
        countDownTimer?.cancel(); progressAnimator.cancel()
        // start() runs the rotation from 0° again, over whatever time remains.
        progressAnimator.duration = timeLeftInMillis; progressAnimator.start()
        // Ticks every 100 ms, reporting the milliseconds still left.
        countDownTimer = object : CountDownTimer(timeLeftInMillis, 100) {
            override fun onTick(millisUntilFinished: Long) {
                timeLeftInMillis = millisUntilFinished
                updateTimerDisplay()
                // Progress is the fraction elapsed; 45_000 ms left of 60_000 gives 0.25, a quarter
                // sector.
                scheduleSectorRender(1f - millisUntilFinished.toFloat() / initialTimeInMillis)
                // Integer division truncates, so 9_950 ms counts as second 9. Seconds 10 down to 1
                // each beep once and pulse the digits. Seconds 6–10 use the warning color and 1–5
                // the danger color.
                val secLeft = (millisUntilFinished / 1000).toInt()
                if (secLeft <= 10 && secLeft > 0 && secLeft != lastSecondPlayed) {
                    playTickSound(secLeft); lastSecondPlayed = secLeft
                    timerDisplay.animate().scaleX(1.08f).scaleY(1.08f).setDuration(80)
                        .withEndAction { timerDisplay.animate().scaleX(1f).scaleY(1f).setDuration(80).start() }.start()
                    timerDisplay.setTextColor(if (secLeft <= 5) colorDanger else colorWarning)
                }
            }
            // Shows 00:00 before the finish effects run.
            override fun onFinish() { timeLeftInMillis = 0; updateTimerDisplay(); onTimerFinished() }
        }.start()
        isTimerRunning = true; pauseButton.text = "⏸  PAUSE"; setStatusLabel("RUNNING")
    }

    private fun pauseTimer() {
        // Cancelling discards the CountDownTimer. timeLeftInMillis keeps the last tick's value,
        // which resume hands to a new timer.
        countDownTimer?.cancel(); progressAnimator.pause()
        isTimerRunning = false; pauseButton.text = "▶  RESUME"
        setStatusLabel("PAUSED"); timerDisplay.animate().alpha(0.55f).setDuration(250).start()
    }

    private fun resumeTimer() {
        // Does nothing once time has run out. Otherwise it restores the digits dimmed by pause
        // before restarting.
        if (timeLeftInMillis > 0) { timerDisplay.animate().alpha(1f).setDuration(180).start(); timerDisplay.setTextColor(colorText); startTimer() }
    }

    private fun stopTimer() {
        // Setting currentScreen to 0 right away makes any pending delayed startTimer return early.
        // The setup view returns after a 220 ms fade.
        countDownTimer?.cancel(); progressAnimator.cancel(); isTimerRunning = false; currentScreen = 0
        timerContainer.animate().alpha(0f).translationY(20f).setDuration(220).setInterpolator(DecelerateInterpolator())
            .withEndAction {
                timerContainer.translationY = 0f; showSetupScreen()
                setupContainer.alpha = 0f; setupContainer.animate().alpha(1f).setDuration(220).start()
            }.start()
        controlsContainer.animate().alpha(0f).setDuration(180).start()
        // The next start reuses the same length, since initialTimeInMillis is unchanged.
        timeLeftInMillis = initialTimeInMillis
    }

    /**
     * Restarts the current duration from the beginning without leaving the timer view.
     */
    private fun resetTimer() {
        countDownTimer?.cancel(); progressAnimator.cancel(); isTimerRunning = false
        circularProgressView.rotation = 0f; timeLeftInMillis = initialTimeInMillis
        // Resetting lastRenderedProgress to -1 ensures the first tick of the new run is not
        // skipped by the render threshold.
        lastRenderedProgress = -1f; lastSecondPlayed = -1
        timerDisplay.setTextColor(colorText); timerDisplay.alpha = 1f
        updateTimerDisplay()
        updateSectorProgress(0f); setStatusLabel("RUNNING")
        // Spins a full turn relative to the current rotation, so repeated taps keep turning the
        // button.
        resetButton.animate().rotation(resetButton.rotation + 360f).setDuration(320).setInterpolator(DecelerateInterpolator()).start()
        // The digits dip for 90 ms and recover for 90 ms, and startTimer runs only after that. If
        // stop happens in between, the currentScreen check drops the start.
        timerDisplay.animate().alpha(0.25f).setDuration(90).withEndAction { timerDisplay.animate().alpha(1f).setDuration(90).withEndAction { startTimer() }.start() }.start()
    }

    private fun onTimerFinished() {
        isTimerRunning = false; progressAnimator.cancel()
        // Both isTimerRunning false and the time being 0 make a pause-button tap reach
        // resumeTimer, which does nothing.
        pauseButton.text = "▶"; setStatusLabel("DONE ✓")
        playFinishAlarm()
        timerDisplay.animate().scaleX(1.22f).scaleY(1.22f).setDuration(180)
            .withEndAction { timerDisplay.animate().scaleX(1f).scaleY(1f).setDuration(180).start() }.start()
        flashTimerDisplay()
        Toast.makeText(this, "⏰ Time's Up!", Toast.LENGTH_LONG).show()
    }

    /**
     * Called on the main thread from onTick. Progress changes under 0.003 are skipped: in a 60 s
     * run each tick adds 100/60000 ≈ 0.00167, so roughly every second tick renders.
     */
    private fun scheduleSectorRender(progress: Float) {
        if (abs(progress - lastRenderedProgress) < 0.003f) return
        lastRenderedProgress = progress
        // Drawing runs on the single background thread, so renders happen one at a time and in
        // order. Only the finished bitmap is handed back to the main thread, which is the only
        // thread that touches the view.
        // The lock on the activity keeps updateSectorProgress and onDestroy's recycle off the
        // bitmap while a render draws in it.
        renderExecutor.execute {
            synchronized(this) {
                val bmp = getOrCreateSectorBitmap()
                val c   = sectorCanvas ?: return@execute
                c.drawPaint(clearPaint)
                if (progress > 0f) {
                    // The path goes from the centre straight up to the top edge, then clockwise
                    // from -90° (12 o'clock) through progress × 360°, then back to the centre. For
                    // 0.25 the sweep is 90°, ending at 3 o'clock. The bitmap is square, so its
                    // width serves as the radius.
                    val cx = bmp.width / 2f; val cy = bmp.height / 2f; val ry = bmp.width / 2f
                    val path = Path().apply {
                        moveTo(cx, cy); lineTo(cx, cy - ry)
                        arcTo(RectF(0f,0f,bmp.width.toFloat(),bmp.height.toFloat()), -90f, progress * 360f)
                        lineTo(cx, cy); close()
                    }
                    c.drawPath(path, sectorPaint)
                }
                // Posts the same bitmap object each time, so the ImageView shows whatever the
                // latest render drew.
                mainHandler.post { sectorProgress.setImageBitmap(bmp) }
            }
        }
    }

    @Synchronized
    private fun updateSectorProgress(progress: Float) {
        lastRenderedProgress = progress
        val bmp = getOrCreateSectorBitmap(); val c = sectorCanvas ?: return
        c.drawPaint(clearPaint)
        if (progress > 0f) {
            val cx = bmp.width/2f; val cy = bmp.height/2f; val ry = bmp.width/2f
            val path = Path().apply {
                moveTo(cx, cy); lineTo(cx, cy - ry)
                arcTo(RectF(0f,0f,bmp.width.toFloat(),bmp.height.toFloat()), -90f, progress * 360f)
                lineTo(cx, cy); close()
            }
            c.drawPath(path, sectorPaint)
        }
        sectorProgress.setImageBitmap(bmp)
    }

    /**
     * Reuses the bitmap unless it is missing or recycled. Otherwise it creates a 350×350 ARGB
     * bitmap together with a canvas for it. Both callers hold the activity lock while calling
     * this.
     */
    private fun getOrCreateSectorBitmap(): Bitmap {
        val existing = sectorBitmap
        if (existing != null && !existing.isRecycled) return existing
        val n = 350
        val bmp = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888)
        sectorBitmap = bmp; sectorCanvas = Canvas(bmp); return bmp
    }

    private fun updateTimerDisplay() {
        // 125_900 ms becomes 125 s, which is 2 min 5 s, displayed as "02:05"; the leftover 900 ms
        // is dropped.
        val m = (timeLeftInMillis / 1000) / 60
        val s = (timeLeftInMillis / 1000) % 60
        timerDisplay.text = String.format(Locale.getDefault(), "%02d:%02d", m, s)
    }

    private fun setStatusLabel(text: String) { timerStatusLabel.text = text }
    /**
     * Accepts 1–3600 seconds. Empty or non-numeric text makes toInt throw, which is caught and
     * turned into a toast and null.
     */
    private fun parseSecondsInput(input: String): Long? = try {
        val seconds = input.trim().toInt(); if (seconds in 1..3600) seconds * 1000L else { Toast.makeText(this, "Enter seconds between 1-3600", Toast.LENGTH_SHORT).show(); null }
    } catch (e: Exception) { Toast.makeText(this, "Invalid seconds format", Toast.LENGTH_SHORT).show(); null }
    /**
     * Takes 1–2 digits as whole minutes, so "7" gives 420_000 ms. 3–4 digits are read as minutes
     * plus two seconds digits, so "130" gives 90_000 ms. "199" fails because 99 seconds is out of
     * range, "045" fails because 0 minutes is out of range, and five or more digits are rejected.
     */
    private fun parseMinutesInput(input: String): Long? = try {
        val cleaned = input.trim(); val len = cleaned.length
        when { len in 1..2 -> { val min = cleaned.toInt(); if (min in 1..99) min * 60 * 1000L else { Toast.makeText(this, "Enter minutes between 1-99", Toast.LENGTH_SHORT).show(); null } }
            len in 3..4 -> { val min = cleaned.dropLast(2).toInt(); val sec = cleaned.takeLast(2).toInt(); if (min in 1..99 && sec in 0..59) (min * 60 + sec) * 1000L else { Toast.makeText(this, "Invalid. Min: 1-99, Sec: 00-59", Toast.LENGTH_SHORT).show(); null } }
            else -> { Toast.makeText(this, "Enter 1-4 digits only", Toast.LENGTH_SHORT).show(); null } }
    } catch (e: Exception) { Toast.makeText(this, "Invalid format", Toast.LENGTH_SHORT).show(); null }

    private fun playTickSound(second: Int) {
        try {
            // Creates a new generator for every beep, at volume 100 on a 0–100 scale.
            val tone = android.media.ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, 100)
            // Seconds 1 to 9 each get their own DTMF tone; second 10 falls to the else branch.
            val toneType = when (second) {
                1  -> android.media.ToneGenerator.TONE_DTMF_9; 2  -> android.media.ToneGenerator.TONE_DTMF_8; 3  -> android.media.ToneGenerator.TONE_DTMF_7
                4  -> android.media.ToneGenerator.TONE_DTMF_6; 5  -> android.media.ToneGenerator.TONE_DTMF_5; 6  -> android.media.ToneGenerator.TONE_DTMF_4
                7  -> android.media.ToneGenerator.TONE_DTMF_3; 8  -> android.media.ToneGenerator.TONE_DTMF_2
                9  -> android.media.ToneGenerator.TONE_DTMF_1
                else -> android.media.ToneGenerator.TONE_DTMF_0
            }
            tone.startTone(toneType, 150)
            // Releases the generator 200 ms after a 150 ms tone starts, once the tone has ended.
            // Posted on its own handler, so onDestroy's removal of mainHandler's runnables keeps it.
            Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 200)
        } catch (e: Exception) { android.util.Log.e("TimerActivity", "Tick sound error: ${e.message}") }
    }

    private fun playFinishAlarm() {
        try {
            // Plays on the alarm stream, so the alarm volume setting applies rather than the
            // notification volume.
            val tone = android.media.ToneGenerator(android.media.AudioManager.STREAM_ALARM, 100)
            val tones = intArrayOf(
                android.media.ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,
                android.media.ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,
                android.media.ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD
            )
            // Three 600 ms tones start at 0, 700 and 1400 ms. The starts go through mainHandler,
            // so onDestroy cancels any still pending. The release at 3000 ms comes after the last
            // tone ends at 2000 ms.
            tones.forEachIndexed { i, tType -> mainHandler.postDelayed({ tone.startTone(tType, 600) }, i * 700L) }
            Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 3000)
        } catch (e: Exception) { android.util.Log.e("TimerActivity", "Alarm error: ${e.message}") }
    }

    private fun flashTimerDisplay() {
        // The counter is captured by the runnable and counts its own reposts.
        var count = 0
        val runnable = object : Runnable {
            override fun run() {
                // Eight 200 ms steps alternate between danger red with a tinted background and
                // normal colors, giving four flashes over 1.6 s. The ninth run restores white
                // digits and a clear background, then stops reposting.
                if (count < 8) {
                    if (count % 2 == 0) { timerDisplay.setTextColor(colorDanger); timerContainer.setBackgroundColor(android.graphics.Color.parseColor("#22EF4444")) }
                    else { timerDisplay.setTextColor(colorText); timerContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT) }
                    count++; mainHandler.postDelayed(this, 200)
                } else { timerDisplay.setTextColor(android.graphics.Color.WHITE); timerContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT) }
            }
        }
        mainHandler.post(runnable)
    }

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        return when (keyCode) {
            android.view.KeyEvent.KEYCODE_BACK -> {
                // On the timer view, back returns to setup rather than closing. Returning true
                // consumes the key either way.
                if (currentScreen == 1) stopTimer() else finish()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(themeReceiver)
        countDownTimer?.cancel(); progressAnimator.cancel()
        // shutdown blocks new renders but lets queued ones run. Recycling under the same lock
        // keeps it from overlapping a render in progress.
        renderExecutor.shutdown(); synchronized(this) { sectorBitmap?.recycle(); sectorBitmap = null }
        // Drops every pending runnable on the main handler, including delayed timer starts and
        // flash steps, so none run after destruction. The tones' releases are on other handlers
        // and still run.
        mainHandler.removeCallbacksAndMessages(null)
        // Notify listeners that the timer is closed
        sendBroadcast(android.content.Intent("ai.zalrovo.board.TIMER_CLOSED"))
    }

    /**
     * Reads its extra under "isDark", a different key from the launch intent's "is_dark_theme",
     * and defaults to dark. It then re-resolves the colors and repaints the views.
     */
    private val themeReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(ctx: android.content.Context?, intent: android.content.Intent?) {
            intent ?: return
            isDark = intent.getBooleanExtra("isDark", true)
            resolveThemeColors()
            applyTheme()
        }
    }

    override fun dispatchTouchEvent(event: android.view.MotionEvent): Boolean {
        // Only a touch-down is checked. If it lands outside the focused EditText's visible bounds,
        // the keyboard is hidden.
        if (event.action == android.view.MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (view is EditText) {
                val outRect = Rect()
                view.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    hideKeyboard(view)
                }
            }
        }
        // The event is always dispatched normally, so the outside tap still reaches its target.
        return super.dispatchTouchEvent(event)
    }
}
