/*
 * Shows a brief confetti burst over an activity: 50 small squares of random color fall and spin
 * inside a full-size overlay, which is removed after three seconds. Sizes fall back to 1000 pixels
 * when no content root is found.
 */
package ai.zalrovo.board.util

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import kotlin.random.Random

object ConfettiManager {

    fun showConfetti(context: Context) {
        val root = (context as? Activity)?.findViewById<ViewGroup>(android.R.id.content)

        // Create overlay
        val confettiContainer = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // The overlay is attached only when the context is an Activity; otherwise root is null.
        root?.addView(confettiContainer)

        val colors = listOf(0xFFFF4444.toInt(), 0xFF33AA33.toInt(), 0xFFFFD700.toInt(), 0xFF3F51B5.toInt())

        repeat(50) {
            val view = View(context).apply {
                layoutParams = FrameLayout.LayoutParams(20, 20)
                setBackgroundColor(colors[Random.nextInt(colors.size)])
                // Spreads the squares across the root's width, and a y of -20 starts each one just
                // above the top edge.
                x = Random.nextFloat() * (root?.width ?: 1000)
                y = -20f
            }
            confettiContainer.addView(view)

            // Animate falling
            ObjectAnimator.ofFloat(view, "translationY", root?.height?.toFloat() ?: 1000f).apply {
                // nextLong excludes its upper bound, so falls take 1000 to 1999 ms, ending before
                // the 3000 ms removal.
                duration = Random.nextLong(1000, 2000)
                interpolator = AccelerateInterpolator()
                start()
            }

            // Animate rotation
            ObjectAnimator.ofFloat(view, "rotation", 0f, Random.nextFloat() * 360f).apply {
                duration = 1000
                start()
            }
        }

        // Remove after 3 seconds
        confettiContainer.postDelayed({
            // Removing the overlay also removes all 50 squares it holds.
            root?.removeView(confettiContainer)
        }, 3000)
    }
}
