/*
 * Shows slide images in a RecyclerView: each position maps one-to-one to a URL in the given list,
 * and Glide loads that URL into the row's view. The list is read but never changed here, so the
 * item count follows it directly.
 */
package ai.zalrovo.board.adapters

import ai.zalrovo.board.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * RecyclerView Adapter for displaying slide images
 */
class SlidesAdapter(private val imageUrls: List<String>) : RecyclerView.Adapter<SlidesAdapter.SlideViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlideViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.slide_item, parent, false)
        return SlideViewHolder(view)
    }

    override fun onBindViewHolder(holder: SlideViewHolder, position: Int) {
        val url = imageUrls[position]
        // Glide ties the load to the view, so when a holder is rebound its earlier request is
        // replaced by the new URL.
        Glide.with(holder.imageView.context)
            .load(url)
            .into(holder.imageView)
    }

    override fun getItemCount(): Int = imageUrls.size

    class SlideViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The root of R.layout.slide_item must itself be an ImageView, or this cast fails when a
         * holder is created.
         */
        val imageView: ImageView = view as ImageView
    }
}
