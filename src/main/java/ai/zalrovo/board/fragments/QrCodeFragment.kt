/*
 * Builds a QR image that encodes a quiz session's identifiers as a JSON object with seven integer
 * fields, to be scanned by another client. newInstance stores the seven IDs in the arguments.
 * onCreateView reads them and rejects the set if any of the four required IDs is 0. It then writes
 * the IDs to JSON, checks that the JSON parses back with seven keys, and draws it through
 * generateQRCode into the image view. refreshQRCode rewrites the arguments and reruns onCreateView
 * to swap in a new image, and getCurrentChapterInfo reads the chapter and lesson IDs back for the
 * resume and pause logs.
 */
package ai.zalrovo.board.fragments

import ai.zalrovo.board.R
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject

class QrCodeFragment : Fragment() {

    // ✅ ORIGINAL FORMAT: Argument keys with dynamic chapterId support
    private val ARG_STAFF_LESSON_ID = "staffLessonId"
    /**
     * These strings serve as both Bundle keys and JSON field names. They must stay equal to the
     * literal keys used in newInstance and onCreateView, or refreshQRCode would write entries that
     * onCreateView never reads.
     */
    private val ARG_CLASSROOM_ID = "classroomId"
    private val ARG_STAFF_ID = "staffId"
    private val ARG_SUBJECT_ID = "subjectId"
    private val ARG_SUBJECT_SUB_ID = "subjectSubId"
    private val ARG_CHAPTER_ID = "chapterId"
    private val ARG_ACADEMIC_YEAR_ID = "academicYearId"

    companion object {
        /**
         * Passing 0 for staffLessonId, classroomId, staffId or chapterId makes the view show an
         * error toast instead of a code.
         */
        fun newInstance(
            staffLessonId: Int,
            classroomId: Int,
            staffId: Int,
            subjectId: Int,
            subjectSubId: Int,
            chapterId: Int,         // ✅ DYNAMIC: This will be different for each chapter
            academicYearId: Int
        ) =
            QrCodeFragment().apply {
                arguments = Bundle().apply {
                    putInt("staffLessonId", staffLessonId)
                    putInt("classroomId", classroomId)
                    putInt("staffId", staffId)
                    putInt("subjectId", subjectId)
                    putInt("subjectSubId", subjectSubId)
                    putInt("chapterId", chapterId)           // ✅ DYNAMIC: Chapter-specific ID
                    putInt("academicYearId", academicYearId)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_qr_code, container, false)

        view.findViewById<TextView>(R.id.qrCodeText).text = "Conduct a Quiz"

        // Get arguments, defaulting to 0 when missing
        val staffLessonId = arguments?.getInt("staffLessonId") ?: 0
        // Bundle.getInt returns 0 for a missing key, and a null arguments Bundle also gives 0
        // through the elvis, so a missing ID and a zero ID are treated alike.
        val classroomId = arguments?.getInt("classroomId") ?: 0
        val staffId = arguments?.getInt("staffId") ?: 0
        val subjectId = arguments?.getInt("subjectId") ?: 0
        val subjectSubId = arguments?.getInt("subjectSubId") ?: 0
        val chapterId = arguments?.getInt("chapterId") ?: 0
        val academicYearId = arguments?.getInt("academicYearId") ?: 0

        // Validate required parameters
        if (staffLessonId == 0 || classroomId == 0 || staffId == 0 || chapterId == 0) {
            // subjectId, subjectSubId and academicYearId are not checked and may be 0. On
            // rejection the view is returned without any image being set.
            Log.e(
                "QrCodeFragment",
                "Invalid QR parameters: staffLessonId=$staffLessonId, classroomId=$classroomId, staffId=$staffId, chapterId=$chapterId"
            )
            Toast.makeText(context, "Invalid quiz parameters in QR code", Toast.LENGTH_LONG).show()
            return view
        }

        Log.d("QrCodeFragment", "🎯 Generating ORIGINAL FORMAT QR with dynamic chapter:")
        Log.d("QrCodeFragment", "   • staffLessonId: $staffLessonId")
        Log.d("QrCodeFragment", "   • classroomId: $classroomId")
        Log.d("QrCodeFragment", "   • staffId: $staffId")
        Log.d("QrCodeFragment", "   • subjectId: $subjectId")
        Log.d("QrCodeFragment", "   • subjectSubId: $subjectSubId")
        Log.d("QrCodeFragment", "   • chapterId: $chapterId (DYNAMIC)")
        Log.d("QrCodeFragment", "   • academicYearId: $academicYearId")

        // ✅ Create JSON data in EXACT ORIGINAL FORMAT that React expects
        val jsonData = JSONObject()
        // The field names come from the ARG_ constants, so they match the Bundle keys, and these
        // seven puts give the seven fields that are checked below.
        jsonData.put(ARG_STAFF_LESSON_ID, staffLessonId)      // "staffLessonId"
        jsonData.put(ARG_CLASSROOM_ID, classroomId)            // "classroomId"
        jsonData.put(ARG_STAFF_ID, staffId)                    // "staffId"
        jsonData.put(ARG_SUBJECT_ID, subjectId)                // "subjectId"
        jsonData.put(ARG_SUBJECT_SUB_ID, subjectSubId)         // "subjectSubId"
        jsonData.put(ARG_CHAPTER_ID, chapterId)                // "chapterId" ✅ DYNAMIC
        jsonData.put(ARG_ACADEMIC_YEAR_ID, academicYearId)     // "academicYearId"

        val jsonString = jsonData.toString()
        Log.d("QrCodeFragment", "✅ Generated ORIGINAL FORMAT QR JSON: $jsonString")

        // Validate JSON format
        try {
            // Parses the string back as a check. With seven distinct keys the count is 7; a
            // different count only logs a warning, while a parse failure returns before anything
            // is drawn.
            val testJson = JSONObject(jsonString)
            if (testJson.length() != 7) {
                Log.w("QrCodeFragment", "⚠️ JSON has unexpected number of fields: ${testJson.length()}")
            } else {
                Log.d("QrCodeFragment", "✅ Original format validation passed")
            }
        } catch (e: Exception) {
            Log.e("QrCodeFragment", "❌ Invalid JSON generated: ${e.message}", e)
            Toast.makeText(context, "Error generating QR code", Toast.LENGTH_SHORT).show()
            return view
        }

        // Generate QR code with ORIGINAL format
        val qrSize = (150 * resources.displayMetrics.density).toInt()
        // The code is 150 dp converted to pixels, e.g. 300 x 300 px at density 2.0, and the bitmap
        // uses the same size so the matrix maps onto it one pixel per entry.
        val qrBitmap = generateQRCode(jsonString, qrSize, qrSize)

        val imageView = view.findViewById<ImageView>(R.id.qrCodeImage)

        if (qrBitmap != null) {
            imageView.setImageBitmap(qrBitmap)
            Log.d("QrCodeFragment", "✅ QR code generated successfully with ORIGINAL FORMAT")
            Log.d("QrCodeFragment", "📱 React app should be able to scan this QR code for Chapter $chapterId")
        } else {
            Log.e("QrCodeFragment", "❌ Failed to generate QR code bitmap")
            imageView.setImageResource(R.drawable.sample_qr_code)
            Toast.makeText(context, "Failed to generate QR code", Toast.LENGTH_SHORT).show()
        }

        return view
    }

    /**
     * Returns null on any exception, including a ZXing encoding failure, so the caller can fall
     * back. The loops copy the matrix pixel by pixel, with set bits black and clear bits white.
     * RGB_565 has no alpha channel, which is enough for a two-color image.
     */
    private fun generateQRCode(text: String, width: Int, height: Int): Bitmap? {
        return try {
            Log.d("QrCodeFragment", "🔄 Generating QR code bitmap with ORIGINAL settings...")

            // ✅ ORIGINAL format QR generation
            val writer = QRCodeWriter()
            val bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height)

            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bmp.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            Log.d("QrCodeFragment", "✅ Original format QR code bitmap generated successfully")
            bmp
        } catch (e: Exception) {
            Log.e("QrCodeFragment", "💥 Error generating QR code bitmap: ${e.message}", e)
            null
        }
    }

    /**
     * ✅ ORIGINAL FORMAT: Method to refresh QR code with same format as original
     */
    fun refreshQRCode(
        newStaffLessonId: Int,
        newClassroomId: Int,
        newStaffId: Int,
        newSubjectId: Int,
        newSubjectSubId: Int,
        newChapterId: Int,        // ✅ DYNAMIC: New chapter ID for each refresh
        newAcademicYearId: Int
    ) {
        // The new IDs are dropped when the fragment has no arguments. Without a view, only the
        // arguments change, and the next onCreateView uses them. The new IDs go through the same
        // validation, logs and toasts as the first display.
        Log.d("QrCodeFragment", "🔄 REFRESHING QR CODE with ORIGINAL FORMAT for new Chapter $newChapterId")

        // Update arguments
        arguments?.apply {
            putInt(ARG_STAFF_LESSON_ID, newStaffLessonId)
            putInt(ARG_CLASSROOM_ID, newClassroomId)
            putInt(ARG_STAFF_ID, newStaffId)
            putInt(ARG_SUBJECT_ID, newSubjectId)
            putInt(ARG_SUBJECT_SUB_ID, newSubjectSubId)
            putInt(ARG_CHAPTER_ID, newChapterId)                // ✅ DYNAMIC: Updated chapter ID
            putInt(ARG_ACADEMIC_YEAR_ID, newAcademicYearId)
        }

        // Recreate the view to regenerate QR code
        view?.let { currentView ->
            val inflater = layoutInflater
            // The parent is passed only so inflation can build layout params; the new view is
            // never attached and is built only to take its image.
            val container = currentView.parent as? ViewGroup
            val newView = this.onCreateView(inflater, container, null)
            if (newView != null) {
                // The fragment keeps its own view (the one the fragment manager shows and removes)
                // and takes the new build's code image.
                currentView.findViewById<ImageView>(R.id.qrCodeImage)
                    .setImageDrawable(newView.findViewById<ImageView>(R.id.qrCodeImage).drawable)
            }
        }

        Log.d("QrCodeFragment", "✅ QR code refreshed with ORIGINAL FORMAT for Chapter $newChapterId")
    }

    /**
     * ✅ Method to get current chapter information
     */
    fun getCurrentChapterInfo(): Pair<Int, Int>? {
        // Returns the pair (chapterId, staffLessonId), or null when either ID is 0 or negative,
        // which includes the case where the arguments are absent.
        return try {
            val chapterId = arguments?.getInt(ARG_CHAPTER_ID) ?: 0
            val staffLessonId = arguments?.getInt(ARG_STAFF_LESSON_ID) ?: 0

            if (chapterId > 0 && staffLessonId > 0) {
                Pair(chapterId, staffLessonId)
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("QrCodeFragment", "Error getting chapter info: ${e.message}")
            null
        }
    }

    /**
     * ✅ Lifecycle method to track when fragment becomes visible
     */
    override fun onResume() {
        super.onResume()
        // The chapter comes from the current arguments, so after refreshQRCode these logs report
        // the new chapter.
        val chapterInfo = getCurrentChapterInfo()
        val chapterText = if (chapterInfo != null) "Chapter ${chapterInfo.first}" else "Unknown Chapter"
        Log.d("QrCodeFragment", "📱 QR Fragment resumed for $chapterText")
    }

    /**
     * ✅ Lifecycle method to track when fragment becomes hidden
     */
    override fun onPause() {
        super.onPause()
        val chapterInfo = getCurrentChapterInfo()
        val chapterText = if (chapterInfo != null) "Chapter ${chapterInfo.first}" else "Unknown Chapter"
        Log.d("QrCodeFragment", "⏸️ QR Fragment paused for $chapterText")
    }
}
