/*
 * Displays one error message passed in through the arguments bundle set by newInstance, and shows
 * a generic message when none is present.
 */
package ai.zalrovo.board.fragments

import ai.zalrovo.board.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class ErrorFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_error, container, false)
        
        val errorTextView = view.findViewById<TextView>(R.id.errorTextView)
        // The fallback applies when there is no arguments bundle or when the bundle lacks the
        // message key.
        val errorMessage = arguments?.getString(ARG_ERROR_MESSAGE) ?: "An error occurred"
        
        errorTextView.text = errorMessage
        
        return view
    }

    companion object {
        private const val ARG_ERROR_MESSAGE = "error_message"

        /**
         * The message travels in the arguments bundle rather than a field, so a recreated fragment
         * reads it again from the bundle.
         */
        fun newInstance(errorMessage: String): ErrorFragment {
            val fragment = ErrorFragment()
            val args = Bundle()
            args.putString(ARG_ERROR_MESSAGE, errorMessage)
            fragment.arguments = args
            return fragment
        }
    }
}
