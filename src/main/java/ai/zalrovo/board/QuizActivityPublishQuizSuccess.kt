package ai.zalrovo.board

import ai.zalrovo.board.fragments.QrCodeFragment
import ai.zalrovo.board.util.Constants

import android.graphics.Color

/** Shows the QR code screen once the quiz is published, with a short delay before the SSE stream begins. */
fun QuizActivity.showQuizPublished(): Boolean {
    showFragment(
        QrCodeFragment.newInstance(
            staffLessonId, classroomId, staffId, subjectId, subjectSubId, chapterId,
            Constants.INSTITUTE_DATA.institute_academic_year_id
        )
    )
    updateStatus("Quiz published! Scan QR...", Color.parseColor("#4CAF50"))
    // Returns false if the Runnable couldn't be queued. The stream starts after 2000 ms plus the
    // countdown.
    return handler.postDelayed({
        startCountdown(3, "Quiz ready in") {
            startSSEQuizStream()
        }
    }, 2000)
}
