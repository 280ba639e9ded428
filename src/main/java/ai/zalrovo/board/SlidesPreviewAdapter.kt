/*
 * RecyclerView adapter that builds slide preview cards entirely in code. onCreateViewHolder
 * assembles a fixed-height card holding a round icon ring and a bottom label. onBindViewHolder
 * fills the symbol and accent from FloatingWidgetService.styleFor for each slide. Tapping a card
 * hides the service's panels, registers a close callback on SlidePresentationActivity that brings
 * the drawers back, and launches the presentation at the tapped position.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.StaffLessonSlide
import ai.zalrovo.board.models.Teacher
import ai.zalrovo.board.util.Constants

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * The slides list is read as given; teacher and day are passed through to the presentation launch.
 */
class SlidesPreviewAdapter(
    private val slides: List<StaffLessonSlide>,
    private val service: FloatingWidgetService,
    private val teacher: Teacher,
    private val day: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The holder keeps direct references to the built views, so binding needs no lookups.
     */
    inner class SlideVH(
        val card: FrameLayout,
        val iconRing: FrameLayout,
        val iconText: TextView,
        val label: TextView
    ) : RecyclerView.ViewHolder(card)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        /**
         * d converts dp to pixels; at density 2.0 the 124 dp card becomes 248 px tall.
         */
        val d = parent.context.resources.displayMetrics.density
        val ctx = parent.context

        val card = FrameLayout(ctx).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, (124 * d).toInt()
            ).also { it.setMargins((6 * d).toInt(), 0, (6 * d).toInt(), (10 * d).toInt()) }
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.parseColor("#0D1A2E"))
                cornerRadius = 12 * d
                setStroke((1 * d).toInt(), Color.parseColor("#1A3A5F"))
            }
            // Clipping to the outline keeps the translucent label inside the rounded corners.
            clipToOutline = true
            elevation = 4 * d
            isClickable = true
            isFocusable = true
        }

        val iconSize = (52 * d).toInt()
        val iconRing = FrameLayout(ctx).apply {
            // The bottom margin pushes the centred ring upward, clear of the label.
            layoutParams = FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER)
                .also { it.setMargins(0, 0, 0, (20 * d).toInt()) }
            // Each card gets its own drawable, so restroking it in onBindViewHolder affects only
            // that card.
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(Color.parseColor("#0A1828"))
                setStroke((2 * d).toInt(), Color.parseColor("#4A9EFF"))
            }
        }
        val iconText = TextView(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            )
            textSize = 22f
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        iconRing.addView(iconText)

        val label = TextView(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
            )
            setPadding((12 * d).toInt(), (7 * d).toInt(), (12 * d).toInt(), (8 * d).toInt())
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            // The leading CC byte is alpha, so the label strip is partly see-through.
            setBackgroundColor(Color.parseColor("#CC0D1A2E"))
        }

        card.addView(iconRing)
        card.addView(label)
        return SlideVH(card, iconRing, iconText, label)
    }

    override fun getItemCount() = slides.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever returns SlideVH.
        val vh = holder as SlideVH
        val d = vh.card.context.resources.displayMetrics.density
        val item = slides[position]
        // Color.parseColor throws IllegalArgumentException if the accent is not a colour string it
        // accepts.
        val style = FloatingWidgetService.styleFor(item)

        vh.iconText.text = style.symbol
        vh.iconText.setTextColor(Color.parseColor(style.accent))
        (vh.iconRing.background as? android.graphics.drawable.GradientDrawable)?.let {
            // The stroke is recoloured on every bind because recycled holders keep the previous
            // slide's colour; as? skips any other background type.
            it.setStroke((2 * d).toInt(), Color.parseColor(style.accent))
        }
        // The label is one-based: position 0 shows "Presentation 1".
        vh.label.text = "Presentation ${position + 1}"

        // The listener is set anew on each bind, so it captures the current position.
        vh.card.setOnClickListener {
            // Hide drawers before launching the presentation
            service.slidesPanel.visibility = View.GONE
            service.threedPanel.visibility = View.GONE
            service.drawersView.visibility = View.GONE
            // Re-show drawers when the presentation activity closes
            SlidePresentationActivity.onActivityClosed = {
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    // Posting to the main looper keeps these view changes on the UI thread,
                    // whatever thread invokes the callback.
                    service.drawersView.visibility = View.VISIBLE
                    service.showSlidesDrawer(teacher)
                }
            }
            // The chapter id falls back to 0 when the service has no current lesson plan or its
            // data list is empty.
            SlidePresentationActivity.start(
                service,
                teacher.classroomId,
                teacher.subjectSubId,
                teacher.id,
                service.currentLessonPlan?.data?.firstOrNull()?.chapter_id ?: 0,
                Constants.INSTITUTE_DATA.institute_academic_year_id,
                day,
                position,
                true
            )
        }
    }
}
