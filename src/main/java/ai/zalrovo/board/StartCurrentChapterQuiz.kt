package ai.zalrovo.board

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Start quiz for current chapter
 */
private suspend fun QuizActivity.startCurrentChapterQuiz(currentChapter: QuizActivity.ChapterInfo) {
    // Load proper lesson name
    loadLessonName()

    // loadLessonName finishes before the title is updated and the flow starts on the main thread.
    withContext(Dispatchers.Main) {
        updateQuizTitleWithChapter(currentChapter)
        startDynamicQuizFlow()
    }
}
