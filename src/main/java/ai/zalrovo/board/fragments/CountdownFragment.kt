/*
 * Shows a second-by-second countdown whose starting value and dark or light colors come from the
 * arguments that newInstance sets. onCreateView reads those arguments, colors the root and text,
 * and starts a main-thread runnable that reposts itself to lower and redraw the count once a
 * second. onDestroyView clears the handler so no tick reaches a discarded view.
 */
package ai.zalrovo.board.fragments

import ai.zalrovo.board.R
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment

class CountdownFragment : Fragment() {

    private lateinit var countdownText: TextView
    /**
     * Reset from the arguments on each onCreateView, so a recreated view restarts the count
     * instead of resuming it.
     */
    private var remainingSeconds: Int = 0
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_countdown, container, false)
        
        // Get countdown value from arguments
        remainingSeconds = arguments?.getInt(ARG_SECONDS) ?: 5
        // The seconds read above falls back to 5 only when there is no arguments bundle; a bundle
        // without that key gives 0, while dark colors are the default either way.
        val isDark = arguments?.getBoolean(ARG_IS_DARK, true) ?: true
        
        // Find views
        countdownText = view.findViewById(R.id.countdownText)
        
        // Apply theme colors
        view.findViewById<FrameLayout>(R.id.countdownRoot)?.setBackgroundColor(
            if (isDark) Color.parseColor("#000000") else Color.parseColor("#F5F4EF")
        )
        countdownText.setTextColor(
            if (isDark) Color.parseColor("#FFFFFF") else Color.parseColor("#1A1915")
        )
        
        // Start countdown
        startCountdown()
        
        return view
    }

    private fun startCountdown() {
        countdownText.text = remainingSeconds.toString()
        
        // Each run lowers the count and reposts itself while the count is zero or more: starting
        // at 3, the text shows 3, 2, 1, 0, and the fourth tick drops it to -1 and stops without
        // redrawing.
        val countdownRunnable = object : Runnable {
            override fun run() {
                remainingSeconds--
                if (remainingSeconds >= 0) {
                    countdownText.text = remainingSeconds.toString()
                    handler.postDelayed(this, 1000)
                }
            }
        }
        
        handler.postDelayed(countdownRunnable, 1000)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Passing null removes every pending tick, so the runnable never writes to the text of a
        // destroyed view.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        private const val ARG_SECONDS = "seconds"
        private const val ARG_IS_DARK = "isDark"
        
        fun newInstance(seconds: Int, isDark: Boolean = true): CountdownFragment {
            val fragment = CountdownFragment()
            val args = Bundle()
            args.putInt(ARG_SECONDS, seconds)
            args.putBoolean(ARG_IS_DARK, isDark)
            fragment.arguments = args
            return fragment
        }
    }
}
