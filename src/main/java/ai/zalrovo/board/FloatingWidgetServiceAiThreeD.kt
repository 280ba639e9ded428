/*
 * Adds the AI assistant and the 3D topics panels, both opened through openToolPanel from a
 * lesson's features drawer. The assistant builds a context text from the current lesson plan's
 * blocks once per opening; each quick-prompt chip or typed question then goes through askAi, which
 * clears the answer area and hands the request to AiPromptRequest on the IO dispatcher.
 * formatMarkdownToHtml turns answer Markdown into the small set of tags Html.fromHtml shows. The
 * 3D panel lists the lesson's LessonTopics, and a tapped topic queries the ontology service and
 * writes a status line into the panel's message text.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.GeneratedText
import ai.zalrovo.board.models.Teacher
import ai.zalrovo.board.network.RetrofitClient

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The quick prompts, each about the lesson's topic
private val aiQuickPrompts = mapOf(
    R.id.aiChipActivity to "Suggest a short classroom activity about %s",
    R.id.aiChipAnalogy to "Give an analogy that explains %s",
    R.id.aiChipExample to "Give a real-life example of %s",
    R.id.aiChipMisconceptions to "List common misconceptions about %s",
    R.id.aiChipQuestions to "Write quick questions that check understanding of %s"
)

/** The AI assistant panel for the live lesson: its topic, the quick prompts and a typed question. */
fun FloatingWidgetService.showAiAssistantDrawer(teacher: Teacher) {
    openToolPanel(aiAssistantPanel, R.id.aiAssistantPanelBackButton)
    val plan = currentLessonPlan
    // The plan's topic name comes first; without a plan or a topic name, the teacher's chapter
    // name is used.
    val topic = plan?.names_dict?.topic_name ?: teacher.chapterName
    aiAssistantPanel.findViewById<TextView>(R.id.aiTopicBadgeText).text = topic
    aiAssistantPanel.findViewById<View>(R.id.aiResponseScrollView)
        .setBackgroundColor(Color.parseColor(if (isDarkTheme) "#1E293B" else "#FFFFFF"))
    // The lesson plan's text is the context the answer is drawn from
    val contextText = plan?.data.orEmpty().joinToString("\n") {
        runCatching { Gson().fromJson(it.generated_text, GeneratedText::class.java).text }.getOrNull() ?: it.generated_text
    }
    // Set again on each opening, replacing the old listeners, so they capture this lesson's topic
    // and context; with topic Photosynthesis the analogy chip asks "Give an analogy that explains
    // Photosynthesis".
    aiQuickPrompts.forEach { (chip, prompt) ->
        aiAssistantPanel.findViewById<View>(chip).setOnClickListener { askAi(topic, prompt.format(topic), contextText) }
    }
    val input = aiAssistantPanel.findViewById<EditText>(R.id.aiQueryInput)
    aiAssistantPanel.findViewById<View>(R.id.aiSendButton).setOnClickListener {
        val query = input.text.toString().trim()
        // A query of only spaces sends nothing, and the field keeps its text.
        if (query.isEmpty()) return@setOnClickListener
        input.setText("")
        askAi(topic, query, contextText)
    }
}

/** Shows the question and the loading indicator; AiPromptRequest puts the answer in the bubble. */
private fun FloatingWidgetService.askAi(topic: String, prompt: String, contextText: String) {
    // The question shows above the answer, and the bubble is emptied before the request starts.
    aiAssistantPanel.findViewById<TextView>(R.id.aiQueryText).apply { text = prompt; visibility = View.VISIBLE }
    val bubble = aiAssistantPanel.findViewById<TextView>(R.id.aiResponseText)
    bubble.text = ""
    aiLoadingIndicator.visibility = View.VISIBLE
    val scrollView = aiAssistantPanel.findViewById<ScrollView>(R.id.aiResponseScrollView)
    // AiPromptRequest runs on IO and gets the bubble and scroll view it fills.
    serviceScope.launch(Dispatchers.IO) { AiPromptRequest(topic, prompt, contextText, this@askAi, bubble, scrollView)() }
}

/**
 * The Markdown the answers use, as the HTML Html.fromHtml shows: "#" headings and **bold** in bold,
 * *italic*, `code`, "-", "*" and "•" items as bullets (numbered items keep their numbers), one line a line.
 */
fun FloatingWidgetService.formatMarkdownToHtml(markdown: String): String =
    markdown.trim().lines().joinToString("<br>") { raw ->
        val line = TextUtils.htmlEncode(raw.trim())
        // Lines were trimmed and HTML-escaped just above, so angle brackets and ampersands in an
        // answer stay text and only the tags added here are markup; any run of leading # marks a
        // heading.
        val heading = line.startsWith("#")
        // A bullet needs a space after its marker, so *word* at the start of a line stays italic
        // text; substring(2) drops the marker and the space.
        val bullet = Regex("^[-*•] ").containsMatchIn(line)
        // Bold runs before italic so double stars are taken first, and italic needs non-space
        // characters just inside its stars; "- **Key** idea *here*" becomes a bullet, Key in bold,
        // here in italic.
        val text = (if (heading) line.trimStart('#').trim() else if (bullet) line.substring(2) else line)
            .replace(Regex("\\*\\*(.+?)\\*\\*"), "<b>$1</b>")
            .replace(Regex("\\*(\\S(?:.*?\\S)?)\\*"), "<i>$1</i>")
            .replace(Regex("`(.+?)`"), "<tt>$1</tt>")
        // Headings are wrapped in bold, and lines are joined with <br>, so a blank line gives an
        // empty break.
        if (heading) "<b>$text</b>" else if (bullet) "&#8226; $text" else text
    }

/**
 * The 3D panel: the lesson's topics (LessonTopics). A topic asks the ontology service for its diagram
 * and shows the answer as text: the 3D renderer itself is not part of this build.
 */
fun FloatingWidgetService.showThreedDrawer(teacher: Teacher) {
    openToolPanel(threedPanel, R.id.threedPanelBackButton)
    // No request runs to build the list, so the loading indicator is hidden at once.
    threedPanelLoading.visibility = View.GONE
    val topics = LessonTopics.forLesson(currentLessonPlan, teacher)
    // The message line first holds the hint, then loadDiagram3D replaces it with the result of a
    // tapped topic.
    threedPanelEmptyMessage.text = if (topics.isEmpty()) "No topics for this lesson" else "Pick a topic for its 3D model"
    threedPanelEmptyMessage.visibility = View.VISIBLE
    threedPanelRecyclerView.visibility = View.VISIBLE
    threedPanelRecyclerView.layoutManager = LinearLayoutManager(this)
    threedPanelRecyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = topics.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(24, 20, 24, 20); textSize = 15f }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).apply {
                text = topics[position].name
                setTextColor(Color.WHITE)
                // A topic's color must be a string Color.parseColor accepts, or binding its row
                // throws.
                setBackgroundColor(Color.parseColor(topics[position].color))
                setOnClickListener { loadDiagram3D(topics[position]) }
            }
        }
    }
}

private fun FloatingWidgetService.loadDiagram3D(topic: Diagram3D) {
    threedPanelLoading.visibility = View.VISIBLE
    // Launched on Main so the views can be set after withContext returns; only the request runs on
    // IO.
    serviceScope.launch {
        val answer = try {
            val response = withContext(Dispatchers.IO) {
                // The query sends the topic's name, its id as key, its topic field as chapter and
                // its category as subject.
                RetrofitClient.ontologyService.get3DDiagram(
                    mapOf("topic" to topic.name, "key" to topic.id, "chapter" to topic.topic, "subject" to topic.category))
            }
            val body = response.body()
            // Success needs both a 2xx status and a body; a 404 shows "Could not load the 3D model
            // (404)".
            if (response.isSuccessful && body != null) {
                "${topic.name}: ${body.status} · ${body.message}" + (if (body.cached == true) " (cached)" else "") +
                    "\nThe 3D viewer is not part of this build."
            } else {
                "Could not load the 3D model (${response.code()})"
            }
        } catch (e: Exception) {
            "Network error: ${e.message}"
        }
        // Every outcome, an exception included, ends here: the indicator hides and the message
        // line shows the result text.
        threedPanelLoading.visibility = View.GONE
        threedPanelEmptyMessage.text = answer
    }
}
