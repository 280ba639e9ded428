/*
 * Runs as a sticky started service that puts a floating icon and a right-edge drawers panel over
 * other apps through the WindowManager, and walks the teacher from sign-in through classroom and
 * lesson choice to a lesson's class tools. onCreate builds the drawers view once, wires the login
 * form and the header buttons, registers three non-exported receivers, then picks the first step
 * from the saved sign-in and classroom. The step extensions share this class's fields:
 * currentDrawerState, the maps keyed by classroom id or teacher key, and lazy view lookups that
 * all read drawersView, so none of them may run before onCreate inflates it. Drawer visibility
 * always goes through showDrawers and hideDrawers, which the close and tool-closed broadcasts also
 * call. onDestroy unregisters the receivers, cancels serviceScope and removes the overlay views
 * that were added.
 */
package ai.zalrovo.board

import ai.zalrovo.board.adapters.TeachersAdapter
import ai.zalrovo.board.models.LessonPlanResponse
import ai.zalrovo.board.models.StaffLesson
import ai.zalrovo.board.models.Teacher
import ai.zalrovo.board.models.TeacherApiData
import ai.zalrovo.board.models.instData
import ai.zalrovo.board.util.AttendanceSetting
import ai.zalrovo.board.util.AttendanceSettingManager
import ai.zalrovo.board.util.Constants

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.MediaRecorder
import android.os.IBinder
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * The hub: draws the floating icon over other apps and, on a tap, the drawers (a header over the
 * drawer of the current step). The steps' members are extension functions in the
 * FloatingWidgetService<Step>.kt files; their state fields are grouped below.
 */
class FloatingWidgetService : Service() {

    /**
     * Which step the drawers show; onCreate, showLoginUI and handleSuccessfulLogin set LOGIN or
     * CLASSROOMS, and showFeaturesDrawer sets FEATURES.
     */
    enum class DrawerState { LOGIN, CLASSROOMS, TEACHERS, FEATURES }

    lateinit var windowManager: WindowManager
    /**
     * Main dispatcher, so launched blocks may set views directly and move blocking work to IO
     * themselves; SupervisorJob keeps one failing child from cancelling the rest, and onDestroy
     * cancels the whole scope.
     */
    val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // The floating icon; null until showWidget adds it.
    var widgetView: View? = null
    /**
     * Inflated once in onCreate and kept across hide and show; the first showDrawers adds it to
     * the window manager.
     */
    lateinit var drawersView: View
    lateinit var mainDrawer: View
    lateinit var loginDrawer: View
    /**
     * Set once drawersView is added to the window manager; hideDrawers and onDestroy check it so
     * they never touch a view that was never added.
     */
    var drawersAttached = false

    /**
     * Read from FloatingWidgetPrefs in onCreate, dark when nothing is saved, and written back by
     * toggleTheme.
     */
    var isDarkTheme = true
    var currentDrawerState = DrawerState.LOGIN
    /**
     * -1 means no classroom; onCreate treats any saved id of 0 or below as none.
     */
    var currentClassroomId = -1
    var currentClassroomName: String? = null
    /**
     * The plan of the lesson whose features drawer was last opened, or null when its fetch failed;
     * the AI assistant, the 3D topics, the lesson plan drawer and the tool extras read it.
     */
    var currentLessonPlan: LessonPlanResponse? = null

    // Sign in
    lateinit var etUsername: EditText
    lateinit var etPassword: EditText
    lateinit var btnLogin: Button
    lateinit var tvLoginError: TextView
    /**
     * While null, openClassTool uses AttendanceSetting(0, 0, 1) in its place.
     */
    var attendanceSetting: AttendanceSetting? = null

    // Classrooms and today's lessons
    val cachedTeachersMap = mutableMapOf<Int, List<Teacher>>()
    val cachedApiTeachersMap = mutableMapOf<Int, List<TeacherApiData>>()
    var selectedTeacher: Teacher? = null

    /** A tapped lesson: its plan is loaded and its features drawer shown. */
    fun selectTeacherAndLoadPlan(teacher: Teacher) {
        // Stored before the coroutine starts, so selectedTeacher already names this lesson while
        // its plan loads.
        selectedTeacher = teacher
        // loadPlanAndShowFeatures suspends, so it needs a coroutine; on serviceScope it stops if
        // the service is destroyed.
        serviceScope.launch { loadPlanAndShowFeatures(teacher) }
    }

    // The features drawer and the live class
    var isClassStarted = false
    var activeClassTeacher: Teacher? = null
    /**
     * Set while a class is being started, so runClassTool does not begin a second start;
     * restoreStartClassButton clears it.
     */
    var isClassStarting = false
    var currentStaffLesson: StaffLesson? = null
    val activeClassMap = mutableMapOf<String, StaffLesson>()
    /**
     * Plans by teacherKey; loadPlanAndShowFeatures stores only plans it fetched, so a missing key
     * makes Start Class fetch again.
     */
    val lessonPlanMap = mutableMapOf<String, LessonPlanResponse>()
    /**
     * Each lazy lookup reads drawersView on first use, so its first access must come after
     * onCreate sets drawersView or the lateinit throws.
     */
    val featuresDrawer: View by lazy { drawersView.findViewById(R.id.featuresPanel) }
    val startClassButton: Button by lazy { drawersView.findViewById(R.id.startClassButton) }
    val aiAssistantBar: View by lazy { drawersView.findViewById(R.id.aiAssistantBar) }

    // Class recording
    val micSwitch: CompoundButton by lazy { drawersView.findViewById(R.id.micSwitch) }
    val waveformView: WaveformView by lazy { drawersView.findViewById(R.id.waveformView) }
    var mediaRecorder: MediaRecorder? = null
    var recordingFile: File? = null
    var pendingClassStart: Pair<Teacher, LessonPlanResponse>? = null
    /**
     * Passes the result carried by the REQUEST_PERMISSION broadcast to onMicPermissionResult; a
     * broadcast without the extra counts as denied.
     */
    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) =
            onMicPermissionResult(intent.getIntExtra("permissionResult", PackageManager.PERMISSION_DENIED))
    }

    // The presentations and gallery panels; styleFor is an extension of the companion
    companion object
    val slidesPanel: View by lazy { drawersView.findViewById(R.id.slidesPanel) }
    val slidesPanelLoading: View by lazy { drawersView.findViewById(R.id.slidesPanelLoading) }
    val slidesPanelEmptyMessage: TextView by lazy { drawersView.findViewById(R.id.slidesPanelEmptyMessage) }
    val slidesPanelRecyclerView: RecyclerView by lazy { drawersView.findViewById(R.id.slidesPanelRecyclerView) }
    val galleryPanel: View by lazy { drawersView.findViewById(R.id.galleryPanel) }
    val galleryPanelLoading: View by lazy { drawersView.findViewById(R.id.galleryPanelLoading) }
    val galleryPanelEmptyMessage: TextView by lazy { drawersView.findViewById(R.id.galleryPanelEmptyMessage) }
    val galleryPanelRecyclerView: RecyclerView by lazy { drawersView.findViewById(R.id.galleryPanelRecyclerView) }
    // The 3D topics and AI assistant panels
    val threedPanel: View by lazy { drawersView.findViewById(R.id.threedPanel) }
    val threedPanelLoading: View by lazy { drawersView.findViewById(R.id.threedPanelLoading) }
    val threedPanelEmptyMessage: TextView by lazy { drawersView.findViewById(R.id.threedPanelEmptyMessage) }
    val threedPanelRecyclerView: RecyclerView by lazy { drawersView.findViewById(R.id.threedPanelRecyclerView) }
    val aiAssistantPanel: View by lazy { drawersView.findViewById(R.id.aiAssistantPanel) }
    val aiLoadingIndicator: View by lazy { drawersView.findViewById(R.id.aiLoadingIndicator) }

    /**
     * Only hides the drawers; they stay attached, so a later show is just a visibility change.
     */
    private val closeDrawerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = hideDrawers()
    }

    // The tools send these when they close, which brings the drawers back.
    private val toolClosedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = showDrawers()
    }

    /**
     * Started, never bound: no binder is returned.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Loaded before the sign-in check and before INSTITUTE_DATA is read below.
        Constants.loadSavedInstituteData(this)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        isDarkTheme = getSharedPreferences("FloatingWidgetPrefs", Context.MODE_PRIVATE).getBoolean("isDarkTheme", true)

        // No parent, since it becomes its own window; loginDrawer takes contentFrame only for its
        // layout params and is then added to it explicitly.
        drawersView = LayoutInflater.from(this).inflate(R.layout.floating_drawers, null)
        mainDrawer = drawersView.findViewById(R.id.mainPanel)
        val contentFrame = drawersView.findViewById<FrameLayout>(R.id.contentFrame)
        loginDrawer = LayoutInflater.from(this).inflate(R.layout.login_drawer, contentFrame, false)
        contentFrame.addView(loginDrawer)
        etUsername = loginDrawer.findViewById(R.id.etUsername)
        etPassword = loginDrawer.findViewById(R.id.etPassword)
        btnLogin = loginDrawer.findViewById(R.id.btnLogin)
        tvLoginError = loginDrawer.findViewById(R.id.tvLoginError)
        // One watcher on both fields reruns validateForm after every edit, so the button always
        // follows the current pair.
        val formWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = validateForm()
        }
        etUsername.addTextChangedListener(formWatcher)
        etPassword.addTextChangedListener(formWatcher)
        btnLogin.setOnClickListener { signIn() }
        drawersView.findViewById<View>(R.id.headerThemeBtn).setOnClickListener { toggleTheme() }
        drawersView.findViewById<View>(R.id.headerLogoutBtn).setOnClickListener { logout() }

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of all three receivers.
        ContextCompat.registerReceiver(this, closeDrawerReceiver,
            IntentFilter("ai.zalrovo.board.CLOSE_DRAWER"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // One filter holds all five tool close actions, each prefixed with the package name, so
        // any of those tools closing shows the drawers again.
        val closed = IntentFilter()
        listOf("QUIZ_CLOSED", "QUIZ_SELECTION_CLOSED", "ONLINE_QUIZ_CLOSED", "TIMER_CLOSED", "RANDOM_RECALL_CLOSED")
            .forEach { closed.addAction("ai.zalrovo.board.$it") }
        ContextCompat.registerReceiver(this, toolClosedReceiver, closed, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, permissionReceiver,
            IntentFilter("ai.zalrovo.board.REQUEST_PERMISSION"), ContextCompat.RECEIVER_NOT_EXPORTED)

        // onCreate adds the floating icon only for a signed-in user; signed out, showLoginUI opens
        // the drawers directly.
        if (Constants.isAuthenticated(this)) {
            showWidget()
            val institute = Constants.INSTITUTE_DATA
            // The attendance setting is fetched in the background; the classroom step below does
            // not wait for it.
            serviceScope.launch {
                CreateSettingUpdate(this@FloatingWidgetService, AttendanceSettingManager.fetchSetting(
                    institute.institute_id, institute.institute_academic_year_id))()
            }
            // A saved classroom is checked against the server before its lessons show.
            val prefs = getSharedPreferences("FloatingWidgetPrefs", Context.MODE_PRIVATE)
            val savedClassroomId = prefs.getInt("classroomId", -1)
            // A saved id of 12 goes to loadSavedClassroom with its saved name; -1, meaning nothing
            // saved, or 0 opens the classroom list instead.
            if (savedClassroomId > 0) {
                currentClassroomName = prefs.getString("classroomName", null)
                loadSavedClassroom(savedClassroomId)
            } else {
                currentDrawerState = DrawerState.CLASSROOMS
                setupClassroomsList()
            }
        } else {
            showLoginUI()
        }
        // Runs on every start, signed in or not, after the first step is chosen.
        applyTheme(isDarkTheme)
        restoreLiveClass()
    }

    /**
     * START_STICKY: if the system kills the process, it recreates the service later and onCreate
     * runs again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    /**
     * TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission; FLAG_NOT_TOUCH_MODAL
     * lets touches outside the view reach the windows behind, and top-start gravity counts x and y
     * from the top-left.
     */
    fun overlayParams(width: Int, height: Int) = WindowManager.LayoutParams(
        width, height,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.TOP or Gravity.START }

    /** Adds the floating icon; a tap opens or closes the drawers. */
    fun showWidget() {
        val view = LayoutInflater.from(this).inflate(R.layout.floating_widget, null)
        view.findViewById<View>(R.id.floatingIcon).setOnClickListener {
            // Toggles: the drawers close only when attached and visible; in every other case
            // showDrawers attaches them if needed and shows them.
            if (drawersAttached && drawersView.visibility == View.VISIBLE) hideDrawers() else showDrawers()
        }
        windowManager.addView(view, overlayParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT))
        // Kept so onDestroy can remove it and openLessonPlanDrawer can hide it and pass on its
        // layout params.
        widgetView = view
    }

    fun showDrawers() {
        // Refreshed on every show, since handleSuccessfulLogin can change INSTITUTE_DATA.
        drawersView.findViewById<TextView>(R.id.headerSchoolName).text = Constants.INSTITUTE_DATA.institute_name
        if (!drawersAttached) {
            // Full height at the right edge; added only once, because adding an already attached
            // view to the window manager throws, so later shows only change visibility.
            val params = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT)
            params.gravity = Gravity.TOP or Gravity.END
            windowManager.addView(drawersView, params)
            drawersAttached = true
        }
        drawersView.visibility = View.VISIBLE
    }

    fun hideDrawers() {
        // GONE rather than removal keeps the view and its state for the next show; before the
        // first show nothing is attached and nothing changes.
        if (drawersAttached) drawersView.visibility = View.GONE
    }

    /** The login step: the login drawer in place of the main drawer. */
    fun showLoginUI() {
        currentDrawerState = DrawerState.LOGIN
        loginDrawer.visibility = View.VISIBLE
        mainDrawer.visibility = View.GONE
        // Logout is hidden on the login step; showMainDrawer shows it again.
        drawersView.findViewById<View>(R.id.headerLogoutBtn).visibility = View.GONE
        showDrawers()
        resetLoginButton()
    }

    /** The main drawer (classrooms, lessons) in place of the login drawer. */
    fun showMainDrawer() {
        loginDrawer.visibility = View.GONE
        mainDrawer.visibility = View.VISIBLE
        drawersView.findViewById<View>(R.id.headerLogoutBtn).visibility = View.VISIBLE
        drawersView.findViewById<TextView>(R.id.headerSchoolName).text = Constants.INSTITUTE_DATA.institute_name
    }

    /** Sign In stays disabled while a field is empty. */
    fun validateForm() {
        // The username must have a non-blank character, but any non-empty password passes, spaces
        // included; a username of two spaces keeps the button disabled.
        btnLogin.isEnabled = etUsername.text.isNotBlank() && etPassword.text.isNotEmpty()
    }

    fun signIn() {
        tvLoginError.visibility = View.GONE
        // Disabled at once, so a second tap cannot start another sign in; showLoginError calls
        // resetLoginButton to restore it.
        btnLogin.isEnabled = false
        btnLogin.text = "Signing in..."
        val email = etUsername.text.toString().trim()
        val password = etPassword.text.toString()
        // On IO, performLoginFlow gets the trimmed email and the password exactly as typed.
        serviceScope.launch(Dispatchers.IO) { performLoginFlow(email, password) }
    }

    fun showLoginError(message: String) {
        tvLoginError.text = message
        tvLoginError.visibility = View.VISIBLE
        resetLoginButton()
    }

    /**
     * UnknownHostException and ConnectException share one message; any other exception shows its
     * own message, or Unknown error when it has none.
     */
    fun getDetailedErrorMessage(e: Exception): String = when (e) {
        is UnknownHostException, is ConnectException -> "Cannot reach the server. Check the internet connection."
        is SocketTimeoutException -> "The server took too long to answer. Please try again."
        is SSLException -> "A secure connection to the server could not be made."
        else -> "Sign in failed: ${e.message ?: "Unknown error"}"
    }

    /** Keeps the institute data, fetches the attendance setting and goes on to the classrooms. */
    fun handleSuccessfulLogin(instData: instData) {
        Constants.updateFromStaffData(this, instData)
        val updatedData = Constants.INSTITUTE_DATA
        // INSTITUTE_DATA is read after updateFromStaffData, so the setting fetch gets the new
        // institute's ids.
        serviceScope.launch { LoginSettingFetch(updatedData, this@FloatingWidgetService)() }
        currentDrawerState = DrawerState.CLASSROOMS
        setupClassroomsList()
    }

    fun toggleTheme() {
        isDarkTheme = !isDarkTheme
        getSharedPreferences("FloatingWidgetPrefs", Context.MODE_PRIVATE).edit()
            .putBoolean("isDarkTheme", isDarkTheme).apply()
        applyTheme(isDarkTheme)
        // setPackage keeps the broadcast inside this app; receivers get the new theme in the
        // isDark extra.
        sendBroadcast(Intent("ai.zalrovo.board.THEME_CHANGED").putExtra("isDark", isDarkTheme).setPackage(packageName))
    }

    /** Restyles the drawers: background, header, the lesson title and the lists' adapters. */
    fun applyTheme(dark: Boolean) {
        // Two fixed palettes: a dark background with light ink, or a light background with dark
        // ink.
        drawersView.setBackgroundColor(Color.parseColor(if (dark) "#1C1B18" else "#F7F5F0"))
        val ink = Color.parseColor(if (dark) "#F8FAFC" else "#0F172A")
        listOf(R.id.headerSchoolName, R.id.headerThemeBtn, R.id.headerLogoutBtn, R.id.lessonNameText).forEach {
            drawersView.findViewById<TextView>(it).setTextColor(ink)
        }
        // The button names the theme a tap switches to.
        drawersView.findViewById<TextView>(R.id.headerThemeBtn).text = if (dark) "Light" else "Dark"
        (teachersRecyclerView.adapter as? TeachersAdapter)?.setTheme(dark)
    }

    fun logout() {
        // Only the password is cleared, so the username stays for the next sign in; clearing it
        // fires the watcher, which disables Sign In again.
        etPassword.text.clear()
        Constants.clearSavedData(this)
        AttendanceSettingManager.clearCache()
        showLoginUI()
    }

    override fun onDestroy() {
        // Every receiver registered in onCreate is unregistered; cancelling the scope stops its
        // coroutines at their next suspension point, before the overlay views are removed.
        unregisterReceiver(closeDrawerReceiver)
        unregisterReceiver(toolClosedReceiver)
        unregisterReceiver(permissionReceiver)
        serviceScope.cancel()
        widgetView?.let { windowManager.removeView(it) }
        if (drawersAttached) windowManager.removeView(drawersView)
        super.onDestroy()
    }
}
