/*
 * Binds lesson-plan blocks to title and description rows in a RecyclerView. Each item's
 * generated_text holds a JSON string, which Gson parses on every bind into a GeneratedText. The
 * parsed duration is added to the title, and the parsed text is rendered as HTML in the
 * description. Colors come from a fixed palette chosen once by isDarkTheme at construction.
 */
package ai.zalrovo.board.adapters

import ai.zalrovo.board.LessonPlanActivity
import ai.zalrovo.board.R
import ai.zalrovo.board.models.GeneratedText
import ai.zalrovo.board.models.LessonPlanItem
import android.graphics.Color
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson

class LessonPlanAdapter(
    private val items: List<LessonPlanItem>,
    private val lessonPlanActivity: LessonPlanActivity,
    private val isDarkTheme: Boolean = true
) : RecyclerView.Adapter<LessonPlanAdapter.ViewHolder>() {

    /**
     * One Gson instance is shared by every bind instead of being created per row.
     */
    private val gson = Gson()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val blockTitle: TextView = itemView.findViewById(R.id.blockTitle)
        val blockDescription: TextView = itemView.findViewById(R.id.blockDescription)
    }

    // ── Centralized Color Palette Definitions ──
    private val COLOR_INK_INVERT = Color.parseColor("#F5F4EF") // Cream/light for dark mode text
    private val COLOR_INK_DEFAULT = Color.parseColor("#1A1915") // Dark charcoal for light mode text
    private val COLOR_INK_FAINT = Color.parseColor("#A8A496")   // Faint description text (dark mode)
    private val COLOR_INK_MUTED = Color.parseColor("#6B6B6B")   // Muted description text (light mode)
    private val COLOR_BG_DEEP = Color.parseColor("#1A1915")     // Dark backdrop elements
    private val COLOR_BG_PAGE = Color.parseColor("#F5F4EF")     // Page canvas background
    /**
     * Dark rows use this warm surface rather than COLOR_BG_DEEP.
     */
    private val COLOR_DARK_SURFACE_1 = Color.parseColor("#24231E") // Dark mode item container surface
    private val COLOR_BG_SURFACE = Color.WHITE                  // Light mode item container surface

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.lesson_plan_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        
        // Any parse exception falls back to a placeholder whose time of 10 makes the title read,
        // for example, "Warm-up (10 min)".
        val generatedText: GeneratedText = try {
            // ✅ Use Gson to parse the generated_text
            gson.fromJson(item.generated_text, GeneratedText::class.java)
        } catch (e: Exception) {
            GeneratedText(
                text = "Content unavailable",
                time = 10,
                day = "",
                topics = emptyList()
            )
        }

        // Set title with duration
        holder.blockTitle.text = if (generatedText.time > 0) {
            "${item.lpbpab_name} (${generatedText.time} min)"
        } else {
            // A time of zero or less shows the bare name. A time of 45 gives "Warm-up (45 min)".
            item.lpbpab_name
        }

        // ✅ Parse HTML tags
        val spannedText: Spanned = Html.fromHtml(generatedText.text, Html.FROM_HTML_MODE_LEGACY)
        // In legacy mode, tags such as bold or paragraph become styled spans instead of showing as
        // literal markup.
        holder.blockDescription.text = spannedText

        holder.blockTitle.setTextColor(if (isDarkTheme) COLOR_INK_INVERT else COLOR_INK_DEFAULT)
        holder.blockDescription.setTextColor(if (isDarkTheme) COLOR_INK_FAINT else COLOR_INK_MUTED)

        // The theme is fixed for the adapter's lifetime, so switching themes needs a new adapter.
        holder.itemView.setBackgroundColor(if (isDarkTheme) COLOR_DARK_SURFACE_1 else COLOR_BG_SURFACE)
    }

    override fun getItemCount(): Int = items.size
}
