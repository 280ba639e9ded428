package ai.zalrovo.board

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.random.Random

/**
 * The start-class bar's recording sign: moving red bars while the class is recorded, a flat grey
 * line otherwise.
 */
class WaveformView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var isRecording = false
        private set

    private val barCount = 16
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setRecordingState(recording: Boolean) {
        isRecording = recording
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val midY = height / 2f
        if (!isRecording) {
            paint.color = Color.parseColor("#9E9E9E")
            canvas.drawRect(0f, midY - 1f, width.toFloat(), midY + 1f, paint)
            return
        }
        paint.color = Color.parseColor("#F44336")
        val slot = width / barCount.toFloat()
        for (i in 0 until barCount) {
            val half = midY * (0.2f + 0.8f * Random.nextFloat())
            canvas.drawRect(i * slot + slot * 0.25f, midY - half, i * slot + slot * 0.75f, midY + half, paint)
        }
        // Redrawn ten times a second while recording, so the bars keep moving.
        postInvalidateDelayed(100)
    }
}
