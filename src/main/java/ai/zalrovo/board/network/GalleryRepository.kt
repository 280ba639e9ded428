/*
 * Loads a teacher's lesson slides for the first chapter of a lesson plan and turns each slide into
 * a GalleryItem tagged youtube, pdf or image. The result comes back wrapped in Result instead of
 * being thrown. fetchGalleryItems reads chapter_id and icc_day from the plan's first entry, calls
 * the slide endpoint through RetrofitClient.lessonPlanService, and classifies each slide from its
 * trimmed path and lowercased type. extractYoutubeVideoId and extractYoutubeStartTime are separate
 * string helpers that pull a video ID and a start offset in seconds from a link. The class keeps
 * no state, so its calls need no ordering.
 */
package ai.zalrovo.board.network

import ai.zalrovo.board.models.GalleryItem
import ai.zalrovo.board.models.LessonPlanResponse
import ai.zalrovo.board.util.Constants
import kotlin.coroutines.cancellation.CancellationException

class GalleryRepository {

    /**
     * Every path ends in a Result except cancellation, which is rethrown so the caller's coroutine
     * stops as usual.
     */
    suspend fun fetchGalleryItems(
        classroomId: Int,
        subjectSubId: Int,
        staffId: Int,
        lessonPlan: LessonPlanResponse
    ): Result<List<GalleryItem>> {
        return try {
            // Only the first plan entry is used; an empty data list or a null chapter_id returns a
            // failure before any request is made.
            val chapterId = lessonPlan.data.firstOrNull()?.chapter_id
                ?: return Result.failure(Exception("No valid chapter ID in lesson plan"))
            // A missing icc_day falls back to 0, the same value the service's day parameter
            // defaults to.
            val icc_day = lessonPlan.data.firstOrNull()?.icc_day ?: 0
            // Arguments are positional, so they must follow the order of getStaffLessonSlides:
            // classroom, sub-subject, staff, lesson, academic year, lpbpab_id, day. The academic
            // year is read from the shared Constants.INSTITUTE_DATA at call time.
            val response = RetrofitClient.lessonPlanService.getStaffLessonSlides(
                classroomId 
                ,subjectSubId 
                ,staffId 
                ,chapterId 
                ,Constants.INSTITUTE_DATA.institute_academic_year_id
                ,16
                ,icc_day
            )

            // A 2xx response with no body counts as a failure, as does any non-2xx response; the
            // failure text carries the HTTP status message.
            if (response.isSuccessful && response.body() != null) {
                val slides = response.body()!!
                // One item per slide in server order; an empty slide list gives a successful empty
                // result.
                val items = slides.map { slide ->
                    val path = slide.staff_lesson_slide_path.trim()
                    val type = slide.staff_lesson_slide_type.trim().lowercase()



                    val category = when {
                        path.contains("youtube.com", true) || path.contains("youtu.be", true) ||
                            type.contains("youtube") || type.contains("video") -> "youtube"
                        path.contains(".pdf", true) || type.contains("pdf") -> "pdf"
                        type.contains("image") -> "image"
                        // The whole path must end in an image extension, optionally followed by a
                        // query string: photo.PNG?size=2 matches, photo.png#x does not.
                        path.matches(".*\\.(jpg|jpeg|png|gif|webp|bmp|svg)(\\?.*)?$".toRegex(RegexOption.IGNORE_CASE)) -> "image"
                        path.contains(".pdf", true) -> "pdf"
                        else -> "image"
                    }

                    // The url is the trimmed path, so surrounding whitespace from the server is
                    // dropped.
                    GalleryItem(
                        id = slide.staff_lesson_slide_id,
                        name = slide.staff_lesson_slide_name,
                        type = category,
                        url = path
                    )
                }


                Result.success(items)
            } else {
                Result.failure(Exception("Failed to load gallery: ${response.message()}"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Every other exception is logged and returned as a failure; cancellation propagates.
            android.util.Log.e("GalleryRepository", "Error fetching gallery items: ${e.message}", e)
            Result.failure(e)
        }
    }



    fun extractYoutubeVideoId(url: String): String? {
        val cleanUrl = url.trim()
        // Entire string is a bare 11-char video ID (no URL context)
        if (cleanUrl.length == 11 && !cleanUrl.contains("/") && !cleanUrl.contains("?")) {
            return cleanUrl
        }
        val patterns = listOf(
            Regex("""[?&]v=([A-Za-z0-9_-]{11})"""),
            Regex("""youtu\.be/([A-Za-z0-9_-]{11})"""),
            Regex("""embed/([A-Za-z0-9_-]{11})"""),
            Regex("""shorts/([A-Za-z0-9_-]{11})"""),
            Regex("""/v/([A-Za-z0-9_-]{11})""")
        )
        for (p in patterns) {
            val m = p.find(cleanUrl)
            if (m != null) return m.groupValues[1]
        }
        return null
    }

    /**
     * Extracts the start time in seconds from a YouTube URL.
     * Supports formats like:
     *   - ?t=120
     *   - ?t=2m30s
     *   - ?start=120
     *   - &t=45
     */
    fun extractYoutubeStartTime(url: String): Int {
        return try {
            // Only the first t= or start= parameter counts, and its value stops at the first
            // character outside digits and h, m, s. So t=90&x=1 reads 90, and t=abc matches
            // nothing and gives 0.
            val tMatch = Regex("""[?&](?:t|start)=([0-9hmsHMS]+)""").find(url)
            if (tMatch != null) {
                val value = tMatch.groupValues[1].lowercase()
                // If value ends with 's' and has no 'm' or 'h', it's in seconds (e.g. "0s")
                if (value.endsWith("s") && !value.contains("m") && !value.contains("h")) {
                    // A bare "s" leaves an empty string, which parses to null and so gives 0.
                    return value.removeSuffix("s").toIntOrNull() ?: 0
                }
                // Plain number = seconds (e.g. "120")
                if (value.all { it.isDigit() }) return value.toIntOrNull() ?: 0
                // Hours
                val hours = Regex("""(\d+)h""").find(value)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                // Minutes
                val minutes = Regex("""(\d+)m""").find(value)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                // Seconds
                val seconds = Regex("""(\d+)s""").find(value)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                // Each unit uses its first occurrence: 1h2m30s gives 3600 + 120 + 30 = 3750. A
                // unit letter with no digits before it counts as 0, and trailing digits without a
                // unit are dropped, so 2m30 gives 120.
                return (hours * 3600) + (minutes * 60) + seconds
            }
            0
        } catch (_: Exception) {
            // Any exception yields 0, the same as a URL with no time parameter.
            0
        }
    }
}
