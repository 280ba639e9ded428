package ai.zalrovo.board.adapters

import ai.zalrovo.board.R
import ai.zalrovo.board.models.Teacher
import ai.zalrovo.board.models.TeacherApiData
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TeachersAdapter(
    teachers: List<Teacher>,
    private val apiDataList: List<TeacherApiData>,
    /**
     * True (default) uses the dark palette: light ink on the card.
     * False uses the light palette: dark ink on the card.
     */
    var isDarkTheme: Boolean = true,
    /**
     * Decides per period whether the teacher's slot is live. Default `{ false }`
     * means no LIVE marker for callers that do not wire it.
     */
    private val isLive: (Teacher) -> Boolean = { false },
    private val onTeacherClick: (Teacher) -> Unit
) : RecyclerView.Adapter<TeachersAdapter.ViewHolder>() {
    
    // Remove duplicates based on teacher ID, subject sub ID, and timing index
    val filteredTeachers: List<Teacher> = run {
        // Rows are deduplicated on id, subject and period. The first row with a given key is kept
        // and later repeats are dropped, so input order decides which duplicate survives.
        val uniqueCombinations = mutableSetOf<String>()
        val cleaned = teachers.filter { teacher ->
            val key = "${teacher.id}_${teacher.subjectSubId}_${teacher.timingIndex}"
            if (uniqueCombinations.contains(key)) {
                false
            } else {
                uniqueCombinations.add(key)
                true
            }
        }

        // Move active teacher to first position using the same calculation logic
        val activeTeacher = getActiveTeacherFromList(cleaned)
        if (activeTeacher != null) {
            // Remove active teacher from list and add to beginning
            val filteredList = cleaned.filterNot { 
                // This removes every row with the active teacher's id and subject, whatever its
                // period. Only the active period stays for that teacher and subject, now at the
                // head of the list.
                it.id == activeTeacher.id && it.subjectSubId == activeTeacher.subjectSubId 
            }
            listOf(activeTeacher) + filteredList
        } else {
            cleaned
        }
    }
    
    // Muted palette for teacher tiles and monogram avatars
    private val chartColors = intArrayOf(
        0xFFD97757.toInt(), // Clay
        0xFF87A878.toInt(), // Sage
        0xFFD4A24C.toInt(), // Ochre
        0xFF7A9CB3.toInt(), // Steel Blue
        0xFFB5704D.toInt(), // Rust
        0xFF9B7FA8.toInt(), // Lavender
        0xFF5F8888.toInt(), // Teal
        0xFF8A8A6B.toInt()  // Olive
    )

    // The shared design-system ink/accent colours, expressed as ARGB here because the
    // programmatic glass tiles and monogram avatars are drawn straight onto Canvas /
    // GradientDrawable below rather than inflated from item_teacher.xml.
    private val colorInkInvert = 0xFFF5F4EF.toInt() // light ink (Dark palette)
    private val colorInkDefault = 0xFF1A1915.toInt() // dark ink (Light palette)
    private val colorInkFaint = 0xFFA8A496.toInt()  // faint ink, time range
    private val colorAccent500 = 0xFFD97757.toInt()   // accent-500
    private val colorSuccess = 0xFF6E8A5A.toInt()     // success, stroke of the current tile
    private val colorSuccessFill = 0xFF4CAF50.toInt() // success fill tint
    // Green for the live bubble dot and its glow.
    private val colorLiveGreen = 0xFF22C55E.toInt()
    // Alpha 0x1A is 26/255, about 10%.
    private val colorHairlineW = 0x1AFFFFFF        // ~10% white for the dark-theme hairline

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_teacher, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val teacher = filteredTeachers[position]
        // Calculate a stable color for this teacher based on their name
        val teacherName = teacher?.name ?: ""
        // The colour comes from the name hash, in the same way as in generateInitialIcon, so a
        // tile and its monogram always share a colour. An empty name hashes to 0 and gets the
        // first colour.
        val colorIndex = Math.abs(teacherName.hashCode()) % chartColors.size
        val teacherColor = chartColors[colorIndex]

        // The colour is computed before this check so that fallback cards still get a background
        // tint.
        if (teacher == null || teacher.name.isNullOrBlank() || teacher.subject.isNullOrBlank()) {
            holder.subject.text = "Unknown Subject"
            holder.name.text = "Unknown Teacher"
            holder.avatar.setImageBitmap(generateInitialIcon(holder.itemView.context, null))
            holder.periodIndicator.visibility = View.GONE
            holder.timeRange.visibility = View.GONE
            holder.liveBadge.visibility = View.GONE
            showLiveBubble(holder, false)
            // Set a subtle glassy background for fallback cards too
            holder.tileView.background = makeGlassBackground(false, teacherColor, false)
            // A recycled row must not keep the previous teacher's click and focus handlers.
            holder.itemView.setOnClickListener(null)
            holder.itemView.onFocusChangeListener = null
            return
        }

        // Teacher name: theme-keyed ink on both palettes.
        holder.name.apply {
            text = teacher.name
            setTextColor(if (isDarkTheme) colorInkInvert else colorInkDefault)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }

        // Secondary class line: the subject under the teacher name.
        holder.subject.apply {
            text = teacher.subject
            setTextColor(if (isDarkTheme) colorInkInvert else colorInkDefault)
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }

        // Handle period indicator
        holder.periodIndicator.apply {
            // timingIndex is zero-based, so index 0 shows as "P1".
            text = "P${teacher.timingIndex + 1}"
            visibility = View.VISIBLE
        }

        // Handle time range in faint mono ink.
        val startTime = teacher.lessonStartTime
        val endTime = teacher.lessonEndTime

        if (!startTime.isNullOrEmpty() && !endTime.isNullOrEmpty()) {
            // formatTime already catches its own parse errors. This catch only covers failures
            // outside those, and shows the raw strings instead.
            try {
                val formattedStart = formatTime(startTime)
                val formattedEnd = formatTime(endTime)

                holder.timeRange.apply {
                    text = "$formattedStart – $formattedEnd"
                    setTextColor(colorInkFaint)
                    typeface = Typeface.MONOSPACE
                    visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                // Fallback to plain time display
                holder.timeRange.text = "${teacher.lessonStartTime} – ${teacher.lessonEndTime}"
                holder.timeRange.visibility = View.VISIBLE
            }
        } else {
            holder.timeRange.visibility = View.GONE
        }

        // Load profile image or show generated initial icon
        val avatarUrl = teacher.avatarUrl
        if (!avatarUrl.isNullOrBlank()) {
            Glide.with(holder.itemView.context)
                .load(avatarUrl)
                .apply(RequestOptions().circleCrop())
                .placeholder(bitmapToDrawable(generateInitialIcon(holder.itemView.context, teacher), holder.itemView.context))
                .error(bitmapToDrawable(generateInitialIcon(holder.itemView.context, teacher), holder.itemView.context))
                .into(holder.avatar)
        } else {
            holder.avatar.setImageBitmap(generateInitialIcon(holder.itemView.context, teacher))
        }

        // The slot airing right now shows the LIVE badge and the active period indicator.
        val isActive = getActiveTeacher()?.let { active ->
            active.id == teacher.id && active.timingIndex == teacher.timingIndex
        } ?: false

        // A slot is active only when both the id and the period match, so the same teacher in
        // another period stays unmarked.
        holder.liveBadge.visibility = if (isActive) View.VISIBLE else View.GONE
        // The bubble goes on only one row per teacher and subject.
        showLiveBubble(holder, carriesLiveBubble(teacher))

        // Highlight active teacher's period indicator
        if (isActive) {
            holder.periodIndicator.background = ContextCompat.getDrawable(
                holder.itemView.context,
                R.drawable.circular_period_indicator_active
            )
        } else {
            holder.periodIndicator.background = ContextCompat.getDrawable(
                holder.itemView.context,
                R.drawable.circular_period_indicator
            )
        }

        // Eye-pleasing focusable tile for TV - using dynamic color based on teacher name
        holder.itemView.apply {
            // Focusable in touch mode lets D-pad navigation land on the tile and fire the focus
            // listener below.
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
            // The background is rebuilt on every bind, so a recycled view never keeps another
            // teacher's focus or active styling.
            background = makeGlassBackground(false, teacherColor, isActive)

            // Eye-pleasing click handling for TV
            setOnClickListener {
                onTeacherClick(teacher)
            }

            // Eye-pleasing focus effects for TV
            setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    // Focus scales the tile to 105% over 150 ms and lifts it with elevation.
                    // Losing focus reverses both.
                    view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                    view.elevation = 8f
                    // Keep the teacher's colour, just boost the glow
                    view.background = makeGlassBackground(true, teacherColor, isActive)
                } else {
                    view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    view.elevation = 0f
                    view.background = makeGlassBackground(false, teacherColor, isActive)
                }
            }
        }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        // Stop the pulse loop before the holder is handed to another teacher, or the
        // ring would keep animating on a reused (now ineligible) item.
        super.onViewRecycled(holder)
        // The holder is always left with no pulse and its bubble hidden, ready for the next bind.
        showLiveBubble(holder, false)
    }

    /**
     * The filtered list can hold several periods for the same teacher and subject, so
     * the live flag may be true for more than one row. The bubble goes only on the row
     * of the currently active period, or else on the first such row.
     */
    private fun carriesLiveBubble(teacher: Teacher): Boolean {
        // A teacher the isLive callback rejects never gets a bubble, even on its active period.
        if (!isLive(teacher)) return false
        val rows = filteredTeachers.filter {
            it.id == teacher.id && it.subjectSubId == teacher.subjectSubId
        }
        val live = getActiveTeacher()
        val primary = rows.firstOrNull {
            live != null && it.id == live.id && it.timingIndex == live.timingIndex
        } ?: rows.firstOrNull()
        // All candidate rows share the same id and subject, so the period index alone picks out
        // the bubble row.
        return primary?.timingIndex == teacher.timingIndex
    }

    private fun showLiveBubble(holder: ViewHolder, live: Boolean) {
        // Any previous pulse is always cancelled first. This means rebinding a live row restarts
        // its animator instead of stacking a second one.
        holder.pulse?.cancel()
        holder.pulse = null
        if (!live) {
            holder.liveBubble.visibility = View.GONE
            return
        }
        // Green dot with a white ring, plus a translucent green halo behind it.
        holder.liveBubbleDot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(colorLiveGreen)
            setStroke(dp(holder.itemView, 1.5f), Color.WHITE)
        }
        holder.liveBubbleGlow.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // The halo uses the live green at alpha 0x6E, about 43% opacity.
            setColor(Color.argb(0x6E, Color.red(colorLiveGreen),
                Color.green(colorLiveGreen), Color.blue(colorLiveGreen)))
        }
        holder.liveBubble.visibility = View.VISIBLE
        // A slow ring that grows and fades, repeated forever.
        holder.pulse = ObjectAnimator.ofPropertyValuesHolder(
            holder.liveBubbleGlow,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 0.55f, 1.15f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.55f, 1.15f),
            PropertyValuesHolder.ofFloat(View.ALPHA, 0.9f, 0f)
        ).apply {
            // One grow-and-fade cycle lasts 1.4 s and repeats until showLiveBubble cancels it.
            duration = 1400L
            repeatCount = ObjectAnimator.INFINITE
            start()
        }
    }

    // The result is truncated, not rounded. For example, 1.5 dp at density 1.5 gives 2.25, which
    // becomes 2 px.
    private fun dp(view: View, value: Float): Int =
        (value * view.resources.displayMetrics.density).toInt()

    private fun makeGlassBackground(focused: Boolean, baseColor: Int, isActive: Boolean): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.cornerRadius = 0f

        // Stroke widths here are raw pixels rather than dp, so their on-screen thickness varies
        // with density.
        if (isDarkTheme) {
            // Dark palette: faint light wash over the card.
            when {
                focused && isActive -> {
                    drawable.setColor(Color.argb(0x25, 0x4C, 0xAF, 0x50)) // faint green wash
                    drawable.setStroke(3, baseColor) // bold teacher-coloured focus ring
                }
                focused -> {
                    drawable.setColor(Color.argb(0x1A, 0xF5, 0xF4, 0xEF)) // faint cream wash
                    drawable.setStroke(3, baseColor)
                }
                isActive -> {
                    drawable.setColor(Color.argb(0x15, 0x4C, 0xAF, 0x50))
                    drawable.setStroke(2, colorSuccess)
                }
                else -> {
                    // Alpha 0x0D is 13/255, about 5%, which matches the resting wash of the light
                    // palette.
                    drawable.setColor(Color.argb(0x0D, 0xF5, 0xF4, 0xEF))
                    drawable.setStroke(1, colorHairlineW)
                }
            }
        } else {
            // Light palette: same alpha steps as the dark wash (focus ~10%, rest ~5%)
            // but with dark ink on the pale card.
            when {
                focused && isActive -> {
                    drawable.setColor(Color.argb(0x25, 0x4C, 0xAF, 0x50)) // faint green wash
                    drawable.setStroke(3, baseColor)
                }
                focused -> {
                    drawable.setColor(Color.argb(0x1A, 0x1A, 0x19, 0x15)) // faint dark wash
                    drawable.setStroke(3, baseColor)
                }
                isActive -> {
                    drawable.setColor(Color.argb(0x15, 0x4C, 0xAF, 0x50))
                    drawable.setStroke(2, colorSuccess)
                }
                else -> {
                    drawable.setColor(Color.argb(0x0D, 0x1A, 0x19, 0x15))
                    drawable.setStroke(1, Color.argb(0x1A, 0x00, 0x00, 0x00))
                }
            }
        }
        return drawable
    }

    private fun generateInitialIcon(context: Context, teacher: Teacher?): Bitmap {
        val teacherName = teacher?.name ?: ""
        // An empty or missing name shows "?". Otherwise the first character is upper-cased.
        val initial = teacherName.firstOrNull()?.toString()?.uppercase() ?: "?"
        val colorIndex = Math.abs(teacherName.hashCode()) % chartColors.size
        val backgroundColor = chartColors[colorIndex]

        // Each call draws a new 256×256 bitmap at a fixed pixel size. The Glide path calls this
        // twice per bind, once for the placeholder and once for the error image.
        val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Draw circle background
        val circleDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(backgroundColor)
            setBounds(0, 0, 256, 256)
        }
        circleDrawable.draw(canvas)

        // Draw text
        val textPaint = Paint().apply {
            isAntiAlias = true
            textSize = 120f
            color = colorInkInvert // monogram ink on the coloured disc
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        val textBounds = Rect()
        textPaint.getTextBounds(initial, 0, initial.length, textBounds)
        val x = 256 / 2f
        // The baseline is shifted so the glyph is centred vertically. For example, with ascent
        // -111 and descent 29, y = 128 - (29 - 111)/2 = 169.
        val y = 256 / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(initial, x, y, textPaint)

        return bitmap
    }

    /**
     * Converts a Bitmap to a Drawable for use with Glide placeholders
     */
    private fun bitmapToDrawable(bitmap: Bitmap, context: Context): BitmapDrawable {
        return BitmapDrawable(context.resources, bitmap)
    }

    /**
     * Formats time to show only hours and minutes (HH:mm format)
     * Handles both UTC timestamps and regular time strings
     */
    private fun formatTime(timeString: String): String {
        // Try different input formats
        val inputFormats = listOf(
            "HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd HH:mm:ss",
            "HH:mm"
        )
        
        // The output pattern is fixed at 24-hour "HH:mm". The default locale only affects the
        // digits.
        val outputFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        
        // Formats are tried in list order and the first one that parses wins. A parse only has to
        // match a leading part of the string. A full timestamp therefore stops at the second
        // format, and the time is shown as written, without applying any offset.
        for (format in inputFormats) {
            try {
                val inputFormat = SimpleDateFormat(format, Locale.getDefault())
                val date = inputFormat.parse(timeString)
                return outputFormat.format(date!!)
            } catch (e: Exception) {
                // Continue to next format
            }
        }
        
        // If all formats fail, try to extract time pattern
        try {
            // This runs only when every format fails. The first "h:mm" or "hh:mm" found is kept as
            // written, so "9:05:30" yields "9:05" with no zero padding.
            val timePattern = Regex("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?")
            val matchResult = timePattern.find(timeString)
            if (matchResult != null) {
                val hours = matchResult.groupValues[1]
                val minutes = matchResult.groupValues[2]
                return "$hours:$minutes"
            }
        } catch (e: Exception) {
            // Fall through to truncation
        }
        
        // Fallback: return original string truncated
        return if (timeString.length > 10) timeString.substring(0, 10) else timeString
    }

    override fun getItemCount() = filteredTeachers.size

    /**
     * Switches the palette and rebinds all items, so makeGlassBackground and the ink
     * colours are re-applied in the new mode.
     */
    fun setTheme(dark: Boolean) {
        // Skipping an unchanged theme avoids rebinding every row.
        if (isDarkTheme == dark) return
        isDarkTheme = dark
        notifyDataSetChanged()
    }

    private fun isClassCurrent(apiData: TeacherApiData?): Boolean {
        if (apiData == null) return false
        val startTime = apiData.lesson_start_time
        val endTime = apiData.lesson_end_time
        if (startTime.isNullOrEmpty() || endTime.isNullOrEmpty()) return false

        val currentTime = Date()
        // The pattern needs milliseconds and an offset. A string without them throws, and the
        // class is treated as not current. The parsed offset decides the instant.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.getDefault())
        formatter.timeZone = TimeZone.getTimeZone("UTC")

        try {
            // Lesson times are shifted back by 5h30m before comparing with now
            val startDate = formatter.parse(apiData.lesson_start_time)?.let { Date(it.time - 19_800_000L) } ?: return false
            val endDate = formatter.parse(apiData.lesson_end_time)?.let { Date(it.time - 19_800_000L) } ?: return false

            // Both checks are strict, so the exact start and end instants do not count as current.
            return currentTime.after(startDate) && currentTime.before(endDate)
        } catch (e: Exception) {
            return false
        }
    }
    
    private fun getActiveTeacherFromList(teacherList: List<Teacher>): Teacher? {
        val activeTeachers = apiDataList.mapNotNull { apiData ->
            val teacher = teacherList.find { 
                val teacherId = it.id
                val apiTimingIndex = apiData.timing_index
                val apiStaffId = apiData.staff_id
                
                // A schedule entry matches a teacher only when both staff_id and timing_index
                // agree. find returns the first such teacher.
                teacherId == apiStaffId && it.timingIndex == apiTimingIndex
            }
            if (teacher != null && isClassCurrent(apiData)) {
                teacher to apiData
            } else null
        }
        
        return when {
            activeTeachers.isEmpty() -> null
            // With a single current slot there is no need to parse start times.
            activeTeachers.size == 1 -> activeTeachers.first().first
            else -> {
                // Multiple active teachers, prioritize by latest lesson start time
                val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.getDefault())
                formatter.timeZone = TimeZone.getTimeZone("UTC")
                
                // A missing start time scores 0L, so any dated row outranks it. If several rows
                // tie, maxByOrNull keeps the first.
                activeTeachers.maxByOrNull { (_, apiData) ->
                    apiData.lesson_start_time?.let { formatter.parse(it)?.time } ?: 0L
                }?.first
            }
        }
    }
    
    fun getActiveTeacher(): Teacher? {
        return getActiveTeacherFromList(filteredTeachers)
    }
    
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.teacherName)
        val subject: TextView = view.findViewById(R.id.teacherSubject)
        val avatar: ImageView = view.findViewById(R.id.teacherAvatar)
        val periodIndicator: TextView = view.findViewById(R.id.periodIndicator)
        val timeRange: TextView = view.findViewById(R.id.timeRange)
        val tileView: View = view.findViewById(R.id.teacherTile)
        // LIVE word badge plus the animated "now live" bubble, both revealed in
        // onBindViewHolder.
        val liveBadge: TextView = view.findViewById(R.id.liveBadge)
        val liveBubble: View = view.findViewById(R.id.liveBubble)
        val liveBubbleGlow: View = view.findViewById(R.id.liveBubbleGlow)
        val liveBubbleDot: View = view.findViewById(R.id.liveBubbleDot)
        // Looping pulse animator for the bubble; kept so onViewRecycled can stop it before
        // the holder is handed to a different (now non-live) teacher.
        var pulse: ObjectAnimator? = null
    }
}
