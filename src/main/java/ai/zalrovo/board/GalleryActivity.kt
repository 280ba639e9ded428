/*
 * Shows one gallery item full screen in its own activity, and the type extra picks an image view,
 * a video view or a web view. openModal stores a close callback in the companion and starts the
 * activity from any context. onDestroy runs that callback once, and only when the activity really
 * finishes.
 */
package ai.zalrovo.board

import ai.zalrovo.board.network.GalleryRepository
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide

/**
 * The gallery's full-screen modal: one item, shown by its type (GalleryRepository's categories).
 * Images go to the image view, PDFs to the web view through the document viewer, YouTube links to
 * the web view's embed player at their start time; a video with no YouTube id plays in the video view.
 */
class GalleryActivity : AppCompatActivity() {

    companion object {
        /**
         * Held statically, so only one callback exists at a time; a second openModal replaces the
         * first.
         */
        private var onClosed: (() -> Unit)? = null

        fun openModal(context: Context, type: String, url: String) {
            // The gallery panel hid the drawers before opening; they come back when the modal closes
            onClosed = (context as? FloatingWidgetService)?.let { service ->
                { service.drawersView.visibility = View.VISIBLE }
            }
            context.startActivity(Intent(context, GalleryActivity::class.java).apply {
                // Needed when the caller is the service, which has no task of its own to start an
                // activity in.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("type", type)
                putExtra("url", url)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.full_screen_modal)
        // Missing extras fall back to an image with an empty URL.
        val type = intent.getStringExtra("type") ?: "image"
        val url = intent.getStringExtra("url") ?: ""
        val progress = findViewById<ProgressBar>(R.id.modalProgressBar)
        findViewById<View>(R.id.btnClose).setOnClickListener { finish() }

        val repository = GalleryRepository()
        // Only youtube items are parsed for an id; every other type gets null.
        val videoId = if (type == "youtube") repository.extractYoutubeVideoId(url) else null
        when {
            type == "image" -> {
                progress.visibility = View.GONE
                val image = findViewById<ImageView>(R.id.modalImageView)
                image.visibility = View.VISIBLE
                Glide.with(this).load(url).error(R.drawable.ic_gallery_image).into(image)
            }
            // A youtube item whose id can't be extracted plays as a plain video URI, and the
            // spinner stays until the video is prepared.
            type == "youtube" && videoId == null -> {
                val video = findViewById<VideoView>(R.id.modalVideoView)
                video.visibility = View.VISIBLE
                video.setOnPreparedListener { progress.visibility = View.GONE; video.start() }
                video.setVideoURI(Uri.parse(url))
            }
            else -> {
                val web = findViewById<WebView>(R.id.modalWebView)
                web.visibility = View.VISIBLE
                web.settings.javaScriptEnabled = true
                // Lets the embed player autoplay without a tap.
                web.settings.mediaPlaybackRequiresUserGesture = false
                web.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        progress.visibility = View.GONE
                    }
                }
                // The file URL is percent-encoded, so its own ? and & stay inside gview's url
                // parameter.
                web.loadUrl(
                    if (videoId != null) "https://www.youtube.com/embed/$videoId?autoplay=1&start=${repository.extractYoutubeStartTime(url)}"
                    else "https://docs.google.com/gview?embedded=true&url=${Uri.encode(url)}"
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is false when the activity is destroyed for a configuration change, so the
        // callback runs only on a real close.
        if (isFinishing) {
            onClosed?.invoke()
            onClosed = null
        }
    }
}
