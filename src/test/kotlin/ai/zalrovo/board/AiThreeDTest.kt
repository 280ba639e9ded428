/*
 * Drives the floating widget service in Robolectric, on the lesson SlidesAiSession sets up,
 * through the AI assistant drawer and the 3D topics panel. It covers chip and typed prompts,
 * failure styling, topic listing and cached diagram replies. Pure helpers are checked directly:
 * Markdown-to-HTML formatting, how LessonTopics builds and keys topics from a lesson plan, and
 * which reply shapes AiApiService.parseContent accepts and in what order.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.GeneratedText
import ai.zalrovo.board.models.LessonPlanItem
import ai.zalrovo.board.models.LessonPlanResponse
import ai.zalrovo.board.models.NamesDict
import ai.zalrovo.board.models.Topic
import ai.zalrovo.board.network.AiApiService
import android.graphics.Color
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import org.robolectric.Robolectric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AI assistant and 3D topics. */
@RunWith(RobolectricTestRunner::class)
class AiThreeDTest {

    /**
     * Asserts that the loading indicator shows right after ask, so it suits only actions that
     * really send a request. It then waits for the indicator to hide before returning the response
     * view.
     */
    private fun answerTo(service: FloatingWidgetService, ask: () -> Unit): TextView {
        ask()
        assertEquals(View.VISIBLE, service.aiLoadingIndicator.visibility)
        SlidesAiSession.waitFor { service.aiLoadingIndicator.visibility == View.GONE }
        return service.aiAssistantPanel.findViewById(R.id.aiResponseText)
    }

    @Test
    fun aQuickPromptAndATypedQuestionEachGetAFormattedAnswerAndAnEmptyOneIsNotSent() {
        val service = SlidesAiSession.start()
        SlidesAiSession.openTool(service, R.id.aiAssistantBar)
        val panel = service.aiAssistantPanel
        assertEquals("Photosynthesis", panel.findViewById<TextView>(R.id.aiTopicBadgeText).text.toString())

        val chip = answerTo(service) { panel.findViewById<View>(R.id.aiChipAnalogy).performClick() }
        assertEquals("Give an analogy that explains Photosynthesis", panel.findViewById<TextView>(R.id.aiQueryText).text.toString())
        val answer = chip.text as Spanned
        // The answer repeats the query, then a blank line, then the reply text.
        assertTrue(answer.startsWith("Give an analogy that explains Photosynthesis\n\nFrom today"))
        assertTrue(answer.contains("• Photosynthesis turns sunlight"))
        assertEquals(1, answer.getSpans(0, answer.length, StyleSpan::class.java).size) // the bold title

        val input = panel.findViewById<EditText>(R.id.aiQueryInput)
        input.setText("What do stomata do?")
        val typed = answerTo(service) { panel.findViewById<View>(R.id.aiSendButton).performClick() }
        assertTrue(typed.text.contains("• Stomata let carbon dioxide in and oxygen out."))

        // Whitespace-only input counts as empty: no loading indicator appears and the previous
        // query text stays.
        input.setText("   ")
        panel.findViewById<View>(R.id.aiSendButton).performClick()
        assertEquals(View.GONE, service.aiLoadingIndicator.visibility)
        assertEquals("What do stomata do?", panel.findViewById<TextView>(R.id.aiQueryText).text.toString())
    }

    @Test
    fun aStandInErrorShowsTheRedFailureText() {
        // Without a lesson plan there is no context, which the content service refuses
        val service = SlidesAiSession.start(withPlan = false)
        service.showAiAssistantDrawer(SlidesAiSession.biology)
        val bubble = answerTo(service) { service.aiAssistantPanel.findViewById<View>(R.id.aiChipQuestions).performClick() }
        assertTrue(bubble.text.startsWith("I couldn't retrieve a response"))
        assertEquals(Color.parseColor("#EF4444"), bubble.currentTextColor)
    }

    @Test
    fun theThreedPanelListsTheLessonsTopicsAndATopicShowsItsDiagramAnswer() {
        val service = SlidesAiSession.start()
        SlidesAiSession.openTool(service, R.id.threedFeatureChip)
        val list = service.threedPanelRecyclerView
        val adapter = list.adapter!!
        // Six rows, the most LessonTopics keeps, as the topic test below also shows.
        assertEquals(6, adapter.itemCount)
        val row = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(row, 0)
        assertEquals("Photosynthesis", (row.itemView as TextView).text.toString())

        row.itemView.performClick()
        SlidesAiSession.waitFor { service.threedPanelLoading.visibility == View.GONE }
        // The first tap fetches a new diagram; tapping the same topic again is answered from the
        // cache, as the second status line shows.
        assertTrue(service.threedPanelEmptyMessage.text.startsWith("Photosynthesis: success · Diagram generated\n"))
        row.itemView.performClick()
        SlidesAiSession.waitFor { service.threedPanelLoading.visibility == View.GONE }
        assertTrue(service.threedPanelEmptyMessage.text.startsWith("Photosynthesis: success · Served from cache (cached)"))
    }

    @Test
    fun markdownBecomesTheHtmlTheBubbleShows() {
        val service = Robolectric.buildService(FloatingWidgetService::class.java).get()
        // Headings and double asterisks become <b>, single asterisks <i>, backticks <tt>, and '-'
        // or '*' lines a bullet entity. Numbered lines stay as text. '<' and the apostrophe are
        // escaped, each newline becomes <br>, and the trailing newline adds nothing.
        assertEquals("<b>Steps</b><br><b>Light</b> and <i>water</i><br><br>&#8226; x &lt; <tt>y</tt><br>&#8226; it&#39;s<br>1. one",
            service.formatMarkdownToHtml("## Steps\n**Light** and *water*\n\n- x < `y`\n* it's\n1. one\n"))
    }

    /**
     * Builds a plan block whose generated_text is the JSON of a GeneratedText listing the given
     * topic names.
     */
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
        // Names are trimmed and compared ignoring case. The first entry takes the names_dict
        // spelling "photosynthesis", and the later "Chlorophyll" drops as a repeat. "CO" and the
        // non-JSON block are skipped, and the cap of six leaves out "Leaves".
        assertEquals(listOf("photosynthesis", "chlorophyll", "Stomata", "Xylem", "Phloem", "Roots"), topics.map { it.name })
        assertEquals("ai_f73fecc9ff6b", topics[0].id)
        // The id depends only on the trimmed, case-folded name, so any spelling of the same topic
        // gets the same id.
        assertEquals(topics[0].id, LessonTopics.topicId(" Photosynthesis "))
        // Every topic's topic field carries the chapter name.
        assertEquals("Nutrition in Plants", topics[0].topic)

        // No topics: the chapter name alone; nothing at all: an empty list
        assertEquals(listOf("Nutrition in Plants"),
            LessonTopics.forLesson(LessonPlanResponse(names_dict = NamesDict(chapter_name = "Nutrition in Plants")), null).map { it.name })
        assertTrue(LessonTopics.forLesson(null, null).isEmpty())
    }

    @Test
    fun parseContentReadsEveryReplyShapeInOrder() {
        // Shapes are tried from most specific down. A data.error becomes a notice. Next, a data
        // array of key-value pairs is walked to the choices' message content. Then come standard
        // choices, and last generated_text, which wins over content.
        assertEquals("AI Service Notice: quota", AiApiService.parseContent("""{"data":{"error":"quota"}}"""))
        assertEquals("Tuple text", AiApiService.parseContent(
            """{"data":[["id","x"],["choices",[[["index",0],["message",[["role","assistant"],["content","Tuple text"]]]]]]]}"""))
        assertEquals("Standard", AiApiService.parseContent("""{"choices":[{"message":{"content":"Standard"}}]}"""))
        assertEquals("G", AiApiService.parseContent("""{"generated_text":"G","content":"C"}"""))
        assertEquals("C", AiApiService.parseContent("""{"content":"C"}"""))
        // Non-object JSON, a choices field of the wrong type and empty text all give null instead
        // of throwing.
        assertNull(AiApiService.parseContent("""["not","an","object"]"""))
        assertNull(AiApiService.parseContent("""{"choices":"broken"}"""))
        assertNull(AiApiService.parseContent(""))
    }
}
