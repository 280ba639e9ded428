package ai.zalrovo.board

import ai.zalrovo.board.models.GeneratedText
import ai.zalrovo.board.models.LessonPlanItem
import ai.zalrovo.board.models.LessonPlanResponse
import ai.zalrovo.board.models.NamesDict
import ai.zalrovo.board.models.Topic
import ai.zalrovo.board.network.AiApiService
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J16 AI assistant and J17 3D topics. */
@RunWith(RobolectricTestRunner::class)
class AiThreeDTest {

    private fun block(vararg topics: String) =
        LessonPlanItem(generated_text = Gson().toJson(GeneratedText(topics = topics.map { Topic(topic_name = it) })))

    @Test
    fun lessonTopicsAreTrimmedDedupedCappedAndKeyedByName() {
        val plan = LessonPlanResponse(
            listOf(block("Photosynthesis", " chlorophyll ", "CO", "Stomata"), LessonPlanItem(generated_text = "not json"),
                block("Chlorophyll", "Xylem", "Phloem", "Roots", "Leaves")),
            NamesDict(chapter_name = "Nutrition in Plants", topic_name = "photosynthesis")
        )
        val topics = LessonTopics.forLesson(plan, null)
        assertEquals(listOf("photosynthesis", "chlorophyll", "Stomata", "Xylem", "Phloem", "Roots"), topics.map { it.name })
        assertEquals("ai_f73fecc9ff6b", topics[0].id)
        assertEquals(topics[0].id, LessonTopics.topicId(" Photosynthesis "))
        assertEquals("Nutrition in Plants", topics[0].topic)

        // No topics: the chapter name alone; nothing at all: an empty list
        assertEquals(listOf("Nutrition in Plants"),
            LessonTopics.forLesson(LessonPlanResponse(names_dict = NamesDict(chapter_name = "Nutrition in Plants")), null).map { it.name })
        assertTrue(LessonTopics.forLesson(null, null).isEmpty())
    }

    @Test
    fun parseContentReadsEveryReplyShapeInOrder() {
        assertEquals("AI Service Notice: quota", AiApiService.parseContent("""{"data":{"error":"quota"}}"""))
        assertEquals("Tuple text", AiApiService.parseContent(
            """{"data":[["id","x"],["choices",[[["index",0],["message",[["role","assistant"],["content","Tuple text"]]]]]]]}"""))
        assertEquals("Standard", AiApiService.parseContent("""{"choices":[{"message":{"content":"Standard"}}]}"""))
        assertEquals("G", AiApiService.parseContent("""{"generated_text":"G","content":"C"}"""))
        assertEquals("C", AiApiService.parseContent("""{"content":"C"}"""))
        assertNull(AiApiService.parseContent("""["not","an","object"]"""))
        assertNull(AiApiService.parseContent("""{"choices":"broken"}"""))
        assertNull(AiApiService.parseContent(""))
    }
}
