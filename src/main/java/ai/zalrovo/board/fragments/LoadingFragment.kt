/*
 * Shows a loading text whose message comes from the fragment arguments and whose text color
 * follows a stored dark-theme flag. newInstance puts the message in the arguments, onCreate copies
 * it into loadingMessage, and onCreateView inflates the layout and applies both the message and
 * the color, so the arguments must be set before the fragment is created.
 */
package ai.zalrovo.board.fragments

import ai.zalrovo.board.R
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * LoadingFragment: Shows a loading indicator with an optional message.
 */
class LoadingFragment : Fragment() {

    /**
     * Keeps this value when arguments is null, because onCreate then skips the read.
     */
    private var loadingMessage: String = "Loading..."

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            loadingMessage = it.getString(ARG_MESSAGE, "Loading...") // Default message
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_loading, container, false)
        val loadingTextView = view.findViewById<TextView>(R.id.loadingText)

        loadingTextView.text = loadingMessage

        // Theme handling for text color
        val sharedPrefs = requireActivity().getSharedPreferences("FloatingWidgetPrefs", Context.MODE_PRIVATE)
        // The flag is read each time the view is built, so a theme change shows the next time the
        // view is created; with no stored flag the dark palette and its light text are used.
        val isDark = sharedPrefs.getBoolean("isDarkTheme", true) // Defaults to dark
        if (isDark) {
            loadingTextView.setTextColor(Color.parseColor("#DDDDDD")) // Light text
        } else {
            loadingTextView.setTextColor(Color.parseColor("#333333")) // Dark text
        }

        return view
    }

    companion object {
        private const val ARG_MESSAGE = "message"

        @JvmStatic
        fun newInstance(message: String = "Loading...") = // Default message in factory
            LoadingFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_MESSAGE, message)
                }
            }
    }
}
