/*
 * Inflates a fixed layout and has no arguments, state or callbacks, so a fragment the system
 * recreates needs nothing passed in or restored.
 */
package ai.zalrovo.board.fragments

import ai.zalrovo.board.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * QuizCompletedFragment: Says the chapter's quiz has already ended.
 */
class QuizCompletedFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_quiz_completed, container, false)

    companion object {
        fun newInstance() = QuizCompletedFragment()
    }
}
