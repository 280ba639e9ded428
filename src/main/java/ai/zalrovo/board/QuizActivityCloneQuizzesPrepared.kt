package ai.zalrovo.board

import android.graphics.Color

/** Status UI when quiz preparation finishes and publishing is about to begin. */
fun QuizActivity.showClonePrepared() {
    updateStatus("Quiz prepared! Publishing...", Color.parseColor("#4CAF50"))
}
