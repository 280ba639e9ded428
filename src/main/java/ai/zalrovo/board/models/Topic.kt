/*
 * Pairs a topic id with its name; Gson fills topicId from the hyphenated key "topic-id".
 */
package ai.zalrovo.board.models

import com.google.gson.annotations.SerializedName

data class Topic(
    @SerializedName("topic-id") val topicId: Int = 0,
    val topic_name: String = ""
)
