/*
 * Binds a list of gallery items (images, YouTube videos and PDFs) to cards in a RecyclerView, with
 * a light or dark card style. Each bind works out a display type from the item's raw type and URL,
 * and that type drives the tag text, the fallback name, the play-button visibility and how the
 * thumbnail is filled. The display type also decides the interaction. Images get a touch listener
 * that either starts a drag-and-drop carrying a loaded bitmap or counts the gesture as a tap.
 * Videos and PDFs get a plain click listener that calls onItemClick.
 */
package ai.zalrovo.board.adapters

import ai.zalrovo.board.R
import ai.zalrovo.board.models.GalleryItem
import ai.zalrovo.board.network.GalleryRepository
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.content.ClipData
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * onItemClick serves every item type; for images it is reached only from the touch listener's UP
 * branch, never from a click listener.
 */
class GalleryAdapter(
    private val items: List<GalleryItem>,
    private val onItemClick: (GalleryItem) -> Unit
) : RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {

    /**
     * Starts as false, so cards use the light colors until setTheme(true) is called.
     */
    private var isDark: Boolean = false

    fun setTheme(dark: Boolean) {
        // An unchanged theme returns early and skips a full rebind of every visible card.
        if (isDark == dark) return
        isDark = dark
        notifyDataSetChanged()
    }

    // ── Resolves the display type from the raw type and the URL ──────────────
    private fun resolveType(raw: String, url: String): String {
        val t = raw.trim().lowercase()
        val u = url.trim()
        return when {
            u.contains(".pdf", ignoreCase = true)       -> "pdf"
            t.contains("pdf") || t == "pdf"             -> "pdf"
            u.contains("youtube.com", ignoreCase = true)
                    || u.contains("youtu.be",  ignoreCase = true)
                    || t.contains("youtube")
                    || t.contains("video")              -> "youtube"
            t.contains("image")
                    || u.matches(Regex(".*\\.(jpg|jpeg|png|gif|webp|bmp|svg)(\\?.*)?$", RegexOption.IGNORE_CASE))
                    || !u.contains(".pdf", ignoreCase = true) -> "image"
            else                                        -> "pdf"
        }
    }

    /**
     * A null result sends the video branch of onBindViewHolder to the plain video icon instead of
     * a remote thumbnail.
     */
    private fun extractYoutubeId(url: String): String? =
        GalleryRepository().extractYoutubeVideoId(url)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail:  ImageView = itemView.findViewById(R.id.thumbnail)
        val nameLabel:  TextView  = itemView.findViewById(R.id.nameLabel)
        val typeTag:    TextView  = itemView.findViewById(R.id.typeTag)
        val playButton: ImageView = itemView.findViewById(R.id.playButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.gallery_item, parent, false)
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val type = resolveType(item.type, item.url)

        val tagText = when (type) {
            "youtube" -> "VIDEO"
            "pdf"     -> "PDF"
            else      -> "IMAGE"
        }
        holder.typeTag.text = tagText

        // A blank name, including whitespace only, is replaced by a generic label for the resolved
        // type.
        holder.nameLabel.text = item.name.ifBlank {
            when (type) {
                "youtube" -> "Video"
                "pdf"     -> "Document"
                else      -> "Image"
            }
        }

        // This is set on every bind because a recycled holder may still show the button from a
        // video item.
        holder.playButton.visibility = if (type == "youtube") View.VISIBLE else View.GONE
        // A recycled holder may still be loading the previous item's picture, which would land
        // over this item's icon.
        Glide.with(holder.itemView.context).clear(holder.thumbnail)

        when (type) {
            "youtube" -> {
                val videoId = extractYoutubeId(item.url)
                if (videoId != null) {
                    // The thumbnail URL is built only from the extracted ID; the placeholder and
                    // error drawables keep the video icon in place while it loads or if it fails.
                    val thumbUrl = "https://img.youtube.com/vi/$videoId/mqdefault.jpg"
                    holder.thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
                    Glide.with(holder.itemView.context)
                        .load(thumbUrl)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.ic_gallery_video)
                        .error(R.drawable.ic_gallery_video)
                        .into(holder.thumbnail)
                    Log.d("GalleryAdapter", "YouTube thumb → $thumbUrl")
                } else {
                    holder.thumbnail.setImageResource(R.drawable.ic_gallery_video)
                    holder.thumbnail.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    Log.w("GalleryAdapter", "Could not extract YouTube ID from: ${item.url}")
                }
            }

            "pdf" -> {
                // PDFs never load a remote preview and always show the bundled icon.
                holder.thumbnail.setImageResource(R.drawable.ic_gallery_pdf)
                holder.thumbnail.scaleType = ImageView.ScaleType.CENTER_INSIDE
                Log.d("GalleryAdapter", "PDF icon shown for: ${item.name}")
            }

            "image" -> {
                // The scale type is reset here because a recycled holder may have been left at
                // CENTER_INSIDE by an icon branch.
                holder.thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
                Glide.with(holder.itemView.context)
                    .load(item.url)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_gallery_image)
                    .error(R.drawable.ic_gallery_image)
                    .into(holder.thumbnail)
                Log.d("GalleryAdapter", "Image thumb → ${item.url}")
            }

            else -> {
                holder.thumbnail.setImageResource(R.drawable.ic_gallery_image)
                holder.thumbnail.scaleType = ImageView.ScaleType.CENTER_INSIDE
            }
        }

        // ── Interaction mode ──────────────────────────────────────────────────
        // IMAGE: a touch listener handles both drag-to-board and tap-to-open.
        // VIDEO / PDF: tap opens the viewer as normal.
        if (type == "image") {
            // This removes a click listener left by a video or PDF binding, so taps on images come
            // only from the touch listener.
            holder.itemView.setOnClickListener(null)
            setupImageDrag(holder, item, item.url)
        } else {
            // This drops a touch listener left by an image binding; otherwise it would still run
            // and could start a drag for the wrong item.
            holder.itemView.setOnTouchListener(null)
            holder.itemView.setOnClickListener { onItemClick(item) }
        }

        // Colors are picked on each bind from isDark, which is why setTheme has to call
        // notifyDataSetChanged for them to apply.
        val inkPrimary   = if (isDark) Color.parseColor("#F5F4EF") else Color.parseColor("#1A1915")
        val borderColor  = if (isDark) Color.parseColor("#334155") else Color.parseColor("#E2E8F0")
        val bgColor      = if (isDark) Color.parseColor("#1E293B") else Color.parseColor("#FFFFFF")

        holder.nameLabel.setTextColor(inkPrimary)

        // This is 8dp in pixels. At density 2.75, for example, the radius is 22px and the 1dp
        // stroke is 2.75, truncated to 2px.
        val dp8 = holder.itemView.context.resources.displayMetrics.density * 8
        holder.itemView.background = GradientDrawable().apply {
            shape        = GradientDrawable.RECTANGLE
            cornerRadius = dp8
            setColor(bgColor)
            setStroke(
                (1 * holder.itemView.context.resources.displayMetrics.density).toInt(),
                borderColor
            )
        }
    }

    /**
     * For IMAGE items in the gallery pane:
     *
     * - DOWN + MOVE past threshold → load bitmap, start system drag.
     * - UP with no drag begun      → tap-to-open image viewer; CANCEL opens nothing.
     */
    private fun setupImageDrag(holder: ViewHolder, item: GalleryItem, thumbnailUrl: String) {
        // The variables below are captured by this holder's listener and replaced on each image
        // bind, so gesture state never leaks between items or bindings.
        val ctx = holder.itemView.context
        var startRawX  = 0f
        var startRawY  = 0f
        var dragFired  = false
        var bitmapLoad = false   // true while Glide is fetching bitmap — prevents duplicate calls
        // This is compared against rawX and rawY, which are screen pixels, so it is a pixel
        // distance and not scaled by density.
        val slop       = 20f

        holder.itemView.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startRawX  = event.rawX
                    startRawY  = event.rawY
                    dragFired  = false
                    bitmapLoad = false
                    // Returning false lets the view's own touch handling still see DOWN.
                    false
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - startRawX
                    val dy = event.rawY - startRawY
                    // Squared distances avoid a square root. For example, dx 15 and dy 15 give
                    // 450, which is over 400, so the move counts.
                    val moved = dx * dx + dy * dy > slop * slop

                    // The bitmapLoad guard means moves that arrive while the fetch is running
                    // start no second Glide request.
                    if (moved && !dragFired && !bitmapLoad) {
                        bitmapLoad = true
                        Log.d("GalleryAdapter", "Drag started — loading bitmap for '${item.name}'")

                        // The bitmap is capped at 480x360 and passed as the drag's local state, so
                        // a drop target reads it through DragEvent.getLocalState rather than from
                        // the clip.
                        Glide.with(ctx)
                            .asBitmap()
                            .load(thumbnailUrl)
                            .override(480, 360)
                            .fitCenter()
                            .into(object : CustomTarget<Bitmap>() {

                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                                ) {
                                    // A second delivery after the drag has begun, or one after
                                    // the finger has lifted, must not start another drag.
                                    if (dragFired || !bitmapLoad) return
                                    // Both flags are set before the drag starts so the UP handler
                                    // sees the gesture as a drag and not a tap.
                                    dragFired  = true
                                    bitmapLoad = false

                                    // The clip carries only the item name as plain text under the
                                    // "gallery_image" label.
                                    val clip = ClipData.newPlainText("gallery_image", item.name)
                                    val shadow = View.DragShadowBuilder(view)
                                    // With flags 0 the drag does not cross into other apps, and
                                    // the shadow is drawn from the card view itself.
                                    view.startDragAndDrop(clip, shadow, resource, 0)
                                    Log.d("GalleryAdapter", "startDragAndDrop fired for '${item.name}'")
                                }

                                override fun onLoadCleared(placeholder: Drawable?) {
                                    // Clearing the request releases the lock so a later move can
                                    // start a new load.
                                    bitmapLoad = false
                                }

                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    bitmapLoad = false
                                    Log.e("GalleryAdapter", "Bitmap load failed for drag: '${item.name}'")
                                }
                            })
                    }
                    // Moves past the slop are consumed; smaller jitters return false.
                    moved
                }

                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    // A cancel (e.g. the list taking the gesture to scroll) or a lift while the
                    // drag's bitmap is loading is no tap.
                    if (!dragFired && !bitmapLoad && event.action == MotionEvent.ACTION_UP) {
                        // Normal tap — open viewer
                        onItemClick(item)
                    }
                    // Reset for next interaction regardless
                    dragFired  = false
                    // Because bitmapLoad is cleared here, a bitmap that arrives after the finger
                    // lifts fails the check in onResourceReady and starts no drag.
                    bitmapLoad = false
                    // Consuming UP keeps the view's own click handling from firing in addition to
                    // the explicit onItemClick call.
                    true
                }

                else -> false
            }
        }
    }

    override fun getItemCount(): Int = items.size
}
