package ai.zalrovo.board

import ai.zalrovo.board.fragments.QuestionLeaderboardFragment
import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class OnlineQuizLeaderboardListener(private val activity: OnlineQuizActivity) :
    QuestionLeaderboardFragment.QuestionLeaderboardListener {

    override fun onNextQuestionClicked(quizId: Int) {
        Log.d("OnlineQuizActivity", "⚡ Next Question clicked for quizId: $quizId")
        // endQuizSession suspends, so it runs in the activity's lifecycleScope and is
        // cancelled if the activity is destroyed.
        activity.lifecycleScope.launch {  // <-- use activity's coroutine scope
            endQuizSession(activity = activity, quizId = quizId)
        }
    }

    override fun onEndQuizClicked() {
        Log.d("OnlineQuizActivity", "End Quiz clicked")
        activity.showEndQuizConfirmation()
    }
}
