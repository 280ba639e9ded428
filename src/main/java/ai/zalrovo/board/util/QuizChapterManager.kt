/*
 * Builds an Intent for QuizActivity and launches it, either for an auto-cycling multi-chapter
 * session or for one fixed chapter, and offers helpers that produce session configs and chapter
 * lists. QuizSessionConfig carries the identifiers, and both start methods copy them into extras
 * under string keys that the receiving activity has to read by the same names and types.
 * generateDefaultChapters builds a ChapterConfig list, using getChapterTitle to name each chapter.
 * createCustomChapterConfig attaches such a list to a config, and startAutoCyclingQuiz flattens
 * that list into parallel arrays. validateConfig is a separate check that none of the start
 * methods call, and the object keeps no state between calls.
 */
package ai.zalrovo.board.util

import ai.zalrovo.board.QuizActivity
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Quiz Chapter Manager Utility
 *
 * Handles intelligent chapter progression for auto-cycling quiz sessions
 */
object QuizChapterManager {

    /**
     * Data class to represent chapter progression configuration
     */
    data class ChapterConfig(
        val chapterId: Int,
        val chapterName: String,
        val lessonId: Int,
        val estimatedQuestions: Int = 5,
        val difficulty: String = "medium",
        val isActive: Boolean = true
    )

    /**
     * Quiz session configuration
     */
    data class QuizSessionConfig(
        val baseStaffLessonId: Int,
        val classroomId: Int,
        val staffId: Int,
        val subjectId: Int,
        val subjectSubId: Int,
        val classroomStd: Int,
        val academicYearId: Int = 1,
        val autoGenerateNext: Boolean = true,
        val maxChapters: Int = 10,
        val customChapters: List<ChapterConfig>? = null
    )

    /**
     * Start a new auto-cycling quiz session
     *
     * @param context Android context
     * @param config Quiz session configuration
     */
    fun startAutoCyclingQuiz(context: Context, config: QuizSessionConfig) {
        Log.d("QuizChapterManager", "🚀 Starting auto-cycling quiz session")
        Log.d("QuizChapterManager", "   Base Lesson ID: ${config.baseStaffLessonId}")
        Log.d("QuizChapterManager", "   Classroom ID: ${config.classroomId}")
        Log.d("QuizChapterManager", "   Max Chapters: ${config.maxChapters}")
        Log.d("QuizChapterManager", "   Auto Generate: ${config.autoGenerateNext}")

        /**
         * Each extra is put as an Int or Boolean, so the receiver must read it with the matching
         * typed getter and the exact same key; a renamed key or a changed type only makes the
         * receiver fall back to its own default, with no error here.
         */
        val intent = Intent(context, QuizActivity::class.java).apply {
            putExtra("staffLessonId", config.baseStaffLessonId)
            putExtra("classroomId", config.classroomId)
            putExtra("staffId", config.staffId)
            putExtra("subjectId", config.subjectId)
            putExtra("subjectSubId", config.subjectSubId)
            putExtra("classroomStd", config.classroomStd)
            putExtra("autoGenerateNext", config.autoGenerateNext)
            putExtra("maxChapters", config.maxChapters)

            // Auto-cycling sessions always send totalQuestions as 0 and put no chapterId extra,
            // unlike startSingleChapterQuiz, which sends both.
            putExtra("totalQuestions", 0)

            // Add session metadata
            putExtra("sessionType", "auto_cycling")
            putExtra("academicYearId", config.academicYearId)

            // Add custom chapters if provided
            config.customChapters?.let { chapters ->
                putExtra("customChapterIds", chapters.map { it.chapterId }.toIntArray())
                // All three arrays are mapped from the same list in the same order, so index i in
                // customChapterIds, customChapterNames and customLessonIds describes one chapter.
                // estimatedQuestions, difficulty and isActive are not sent, and when
                // customChapters is null none of the arrays is added.
                putExtra("customChapterNames", chapters.map { it.chapterName }.toTypedArray())
                putExtra("customLessonIds", chapters.map { it.lessonId }.toIntArray())

                Log.d("QuizChapterManager", "   Custom Chapters: ${chapters.size}")
                // Log numbering starts at 1 (index + 1), while the arrays above are indexed from
                // 0.
                chapters.forEachIndexed { index, chapter ->
                    Log.d("QuizChapterManager", "     ${index + 1}. ${chapter.chapterName} (ID: ${chapter.chapterId})")
                }
            }
        }

        /**
         * The success log that follows runs as soon as the launch request returns, not when the
         * quiz ends.
         */
        context.startActivity(intent)
        Log.d("QuizChapterManager", "✅ Auto-cycling quiz session started")
    }

    /**
     * Start a single chapter quiz (no auto-cycling)
     */
    fun startSingleChapterQuiz(context: Context, config: QuizSessionConfig, chapterId: Int, totalQuestions: Int = 5) {
        Log.d("QuizChapterManager", "🎯 Starting single chapter quiz for Chapter $chapterId")

        val intent = Intent(context, QuizActivity::class.java).apply {
            putExtra("staffLessonId", config.baseStaffLessonId)
            putExtra("classroomId", config.classroomId)
            putExtra("staffId", config.staffId)
            putExtra("subjectId", config.subjectId)
            putExtra("subjectSubId", config.subjectSubId)
            putExtra("chapterId", chapterId)
            putExtra("classroomStd", config.classroomStd)
            putExtra("totalQuestions", totalQuestions)
            putExtra("autoGenerateNext", false) // Disable auto-cycling for single chapter
            // The config's own maxChapters and autoGenerateNext are ignored on this path and
            // replaced by these fixed values, and academicYearId and customChapters are not sent.
            putExtra("maxChapters", 1)
            putExtra("sessionType", "single_chapter")
        }

        context.startActivity(intent)
        Log.d("QuizChapterManager", "✅ Single chapter quiz started for Chapter $chapterId")
    }

    /**
     * Generate default chapter progression for common subjects
     */
    fun generateDefaultChapters(
        baseStaffLessonId: Int,
        subjectName: String = "Science",
        maxChapters: Int = 10
    ): List<ChapterConfig> {
        Log.d("QuizChapterManager", "📚 Generating default chapters for $subjectName")

        val chapters = mutableListOf<ChapterConfig>()

        // If maxChapters is 0 or negative, the range 1..maxChapters is empty and an empty list is
        // returned.
        for (chapterNum in 1..maxChapters) {
            // For example, with baseStaffLessonId 100, chapter 4 gets lessonId 103, the title
            // "Chapter 4: Structure of the Atom" for Science, 5 estimated questions and the
            // difficulty "medium".
            val chapter = ChapterConfig(
                chapterId = chapterNum,
                chapterName = "Chapter $chapterNum: ${getChapterTitle(subjectName, chapterNum)}",
                lessonId = baseStaffLessonId + (chapterNum - 1), // Incremental lesson IDs
                estimatedQuestions = when {
                    // The branches are tested in order, so chapters 1-3 get 3 questions, 4-7 get 5
                    // and 8 or more get 7. Chapter 7 still gets 5, while chapter 8 gets 7. The
                    // difficulty block below uses the same bounds.
                    chapterNum <= 3 -> 3 // Easy chapters
                    chapterNum <= 7 -> 5 // Medium chapters
                    else -> 7 // Hard chapters
                },
                difficulty = when {
                    chapterNum <= 3 -> "easy"
                    chapterNum <= 7 -> "medium"
                    else -> "hard"
                },
                isActive = true
            )
            chapters.add(chapter)
        }

        Log.d("QuizChapterManager", "✅ Generated ${chapters.size} default chapters")
        return chapters
    }

    /**
     * Get meaningful chapter titles based on subject and chapter number
     */
    private fun getChapterTitle(subjectName: String, chapterNumber: Int): String {
        // The subject name is lowercased and must match a whole name, so "Physics" shares the
        // science list and "Maths" falls to the generic branch. Numbers past 10 take a counted
        // fallback; for example, chapter 12 in "math" becomes "Advanced Math 2", and chapter 3 of
        // an unknown subject becomes "Topic 3".
        return when (subjectName.lowercase()) {
            "science", "physics" -> when (chapterNumber) {
                1 -> "Matter in Our Surroundings"
                2 -> "Is Matter Around Us Pure"
                3 -> "Atoms and Molecules"
                4 -> "Structure of the Atom"
                5 -> "Fundamental Unit of Life"
                6 -> "Tissues"
                7 -> "Diversity in Living Organisms"
                8 -> "Motion"
                9 -> "Force and Laws of Motion"
                10 -> "Gravitation"
                else -> "Advanced Topics ${chapterNumber - 10}"
            }

            "mathematics", "math" -> when (chapterNumber) {
                1 -> "Number Systems"
                2 -> "Polynomials"
                3 -> "Coordinate Geometry"
                4 -> "Linear Equations in Two Variables"
                5 -> "Introduction to Euclid's Geometry"
                6 -> "Lines and Angles"
                7 -> "Triangles"
                8 -> "Quadrilaterals"
                9 -> "Areas of Parallelograms and Triangles"
                10 -> "Circles"
                else -> "Advanced Math ${chapterNumber - 10}"
            }

            "english" -> when (chapterNumber) {
                1 -> "The Fun They Had"
                2 -> "The Sound of Music"
                3 -> "The Little Girl"
                4 -> "A Truly Beautiful Mind"
                5 -> "The Snake and the Mirror"
                6 -> "My Childhood"
                7 -> "Reach for the Top"
                8 -> "Kathmandu"
                9 -> "If I Were You"
                10 -> "The Accidental Tourist"
                else -> "Literature ${chapterNumber - 10}"
            }

            "history", "social science" -> when (chapterNumber) {
                1 -> "The French Revolution"
                2 -> "Socialism in Europe and the Russian Revolution"
                3 -> "Nazism and the Rise of Hitler"
                4 -> "Forest Society and Colonialism"
                5 -> "Pastoralists in the Modern World"
                6 -> "Peasants and Farmers"
                7 -> "History and Sport"
                8 -> "Clothing: A Social History"
                9 -> "India and the Contemporary World"
                10 -> "Democratic Politics"
                else -> "Modern History ${chapterNumber - 10}"
            }

            else -> "Topic $chapterNumber"
        }
    }

    /**
     * Validate quiz session configuration
     */
    fun validateConfig(config: QuizSessionConfig): Boolean {
        return try {
            // All five conditions must hold, so maxChapters is accepted only from 1 to 50; a value
            // of 51 returns false. subjectId, subjectSubId, classroomStd, academicYearId and
            // customChapters are not checked.
            val isValid = config.baseStaffLessonId > 0 &&
                    config.classroomId > 0 &&
                    config.staffId > 0 &&
                    config.maxChapters > 0 &&
                    config.maxChapters <= 50

            if (!isValid) {
                // The message includes the whole config through the data class's generated
                // toString, so every field, including the custom chapter list, appears in the log.
                Log.e("QuizChapterManager", "❌ Invalid configuration: $config")
            } else {
                Log.d("QuizChapterManager", "✅ Configuration validated successfully")
            }

            isValid
        } catch (e: Exception) {
            Log.e("QuizChapterManager", "❌ Error validating config: ${e.message}", e)
            false
        }
    }

    /**
     * Quick start method for testing with sample data
     */
    fun createTestConfig(): QuizSessionConfig {
        // These fixed sample identifiers give an auto-cycling session limited to 5 chapters with
        // no custom list. This config passes validateConfig.
        return QuizSessionConfig(
            baseStaffLessonId = 15843,
            classroomId = 1442,
            staffId = 1165,
            subjectId = 112,
            subjectSubId = 55,
            classroomStd = 9,
            academicYearId = 1,
            autoGenerateNext = true,
            maxChapters = 5,
            customChapters = null
        )
    }

    /**
     * Create a custom chapter progression
     */
    fun createCustomChapterConfig(
        baseConfig: QuizSessionConfig,
        chapters: List<ChapterConfig>
    ): QuizSessionConfig {
        // copy keeps every other field of baseConfig and sets maxChapters to the list size, so the
        // two always agree. An empty list gives maxChapters 0, which validateConfig rejects.
        return baseConfig.copy(
            maxChapters = chapters.size,
            customChapters = chapters
        )
    }

    /**
     * Test the auto-cycling functionality with minimal setup
     */
    fun quickStartTest(context: Context) {
        Log.d("QuizChapterManager", "🚀 QUICK START TEST - Auto-cycling quiz")
        // The test config goes straight to startAutoCyclingQuiz without passing through
        // validateConfig.
        val testConfig = createTestConfig()
        startAutoCyclingQuiz(context, testConfig)
    }

    /**
     * Advanced: Start quiz for specific subject
     */
    fun startScienceQuiz(context: Context, classroomId: Int, staffId: Int) {
        Log.d("QuizChapterManager", "🔬 Starting Science quiz session")

        // academicYearId falls back to its default of 1 and customChapters to null, so the session
        // carries no custom chapter arrays. Only classroomId and staffId come from the caller.
        val scienceConfig = QuizSessionConfig(
            baseStaffLessonId = 15843,
            classroomId = classroomId,
            staffId = staffId,
            subjectId = 112,      // Science subject ID
            subjectSubId = 55,    // Science sub-subject ID
            classroomStd = 9,     // Grade 9
            autoGenerateNext = true,
            maxChapters = 10
        )

        startAutoCyclingQuiz(context, scienceConfig)
    }

    /**
     * Advanced: Start quiz for Mathematics
     */
    fun startMathQuiz(context: Context, classroomId: Int, staffId: Int) {
        Log.d("QuizChapterManager", "🔢 Starting Math quiz session")

        // This config has the same shape as the science one, differing only in its base lesson and
        // subject identifiers. It also relies on the default academicYearId and sends no custom
        // chapters.
        val mathConfig = QuizSessionConfig(
            baseStaffLessonId = 15850,    // Different lesson ID for math
            classroomId = classroomId,
            staffId = staffId,
            subjectId = 113,      // Math subject ID
            subjectSubId = 56,    // Math sub-subject ID
            classroomStd = 9,     // Grade 9
            autoGenerateNext = true,
            maxChapters = 10
        )

        startAutoCyclingQuiz(context, mathConfig)
    }
}
