/*
 * Collects up to six topic names from a lesson plan, taking the names_dict topic first and then
 * the topics parsed from each block's generated_text. Each name becomes a Diagram3D whose id comes
 * from a SHA-1 hash of the lowercased, trimmed name.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.GeneratedText
import ai.zalrovo.board.models.LessonPlanResponse
import ai.zalrovo.board.models.Teacher

import com.google.gson.Gson

import java.security.MessageDigest

/** Builds one Diagram3D entry per topic of an AI lesson plan. */
object LessonTopics {

    private const val MAX_TOPICS = 6

    /**
     * A null plan gives no blocks. A block whose JSON fails to parse adds nothing to the list.
     */
    fun forLesson(lessonPlan: LessonPlanResponse?, teacher: Teacher?): List<Diagram3D> {
        val namesDict = lessonPlan?.names_dict
        val data = lessonPlan?.data ?: emptyList()

        val fromBlocks = data.flatMap { block ->
            try {
                val text = Gson().fromJson(block.generated_text, GeneratedText::class.java)
                (text?.topics ?: emptyList()).map { it.topic_name }
            } catch (_: Exception) {
                emptyList()
            }
        }

        val chapter = (namesDict?.chapter_name ?: teacher?.chapterName)?.takeIf { it.isNotBlank() }
        val raw = listOfNotNull(namesDict?.topic_name) + fromBlocks
        // Names shorter than 3 characters are dropped. Of names that differ only in case, the
        // first is kept. If nothing is left, the chapter name is used, and if that is missing or
        // blank the result is an empty list.
        val topics = raw
            .map { it.trim() }
            .filter { it.length >= 3 }
            .distinctBy { it.lowercase() }
            .take(MAX_TOPICS)
            .ifEmpty { listOfNotNull(chapter) }

        val subject = teacher?.subjectSubName ?: ""
        return topics.map { name ->
            Diagram3D(
                id = topicId(name),
                name = name,
                description = "Today’s lesson · created by Zalrovo AI",
                category = subject,
                topic = chapter ?: "",
                grade = "AI",
                color = "#4F46E5",
                modelId = name,
            )
        }
    }

    /**
     * Names that differ only in case or surrounding spaces get the same id. For example, "
     * Fractions " and "fractions" both give "ai_" followed by the same 12 hex characters.
     */
    fun topicId(topic: String): String {
        val hash = sha1(topic.trim().lowercase())
        return "ai_${hash.take(12)}"
    }

    /**
     * Each of the 20 digest bytes becomes two lowercase hex digits, giving a 40-character string.
     */
    fun sha1(text: String): String {
        val bytes = MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
