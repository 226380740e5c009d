/*
 * Provides an overlay container that can be dragged and tapped, and it passes its touch input to a
 * Callbacks listener. Each event goes first to a GestureDetector, which reports single taps as
 * onClick. A switch then turns moves into relative drag steps and the final lift into onDragEnd.
 * setCallbacks must be called before the first touch, because callbacks is lateinit.
 */
package kr.cytelor.amiya

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

class AmiyaAssistView @JvmOverloads constructor(
    val mContext: Context,
    val attributeSet: AttributeSet? = null,
    val def: Int = 0
) : FrameLayout(mContext, attributeSet, def), View.OnTouchListener {

    private val CLICK_DRAG_TOLERANCE = 10f
    private var downRawX = 0
    private var downRawY = 0
    private var lastX = 0
    private var lastY = 0
    private lateinit var callbacks: Callbacks

    private var mTouchSlop = 0
    private val mGestureDetector: GestureDetector

    init {
        setOnTouchListener(this)
        mGestureDetector = GestureDetector(context, GestureListener())

        val configuration: ViewConfiguration = ViewConfiguration.get(context)
        mTouchSlop = configuration.scaledTouchSlop
    }

    fun setCallbacks(callbacks : Callbacks) {
        this.callbacks = callbacks
    }

    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            callbacks.onClick()
            return true
        }
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        val layoutParams = view.layoutParams

        // The detector is fed before the switch so taps are still detected; as a result, a tap
        // also triggers onDragEnd from the same ACTION_UP.
        mGestureDetector.onTouchEvent(motionEvent)

        val action = motionEvent.action
        val rawX = motionEvent.rawX.toInt()
        val rawY = motionEvent.rawY.toInt()

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = rawX
                downRawY = rawY
                lastX = rawX
                lastY = rawY
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Each move reports only the distance since the previous event: last 100 and now
                // 112 gives 12, so the receiver must add the steps up.
                val offsetX = rawX - lastX
                val offsetY = rawY - lastY

                lastX = rawX
                lastY = rawY
                callbacks.onDrag(offsetX, offsetY)

                return true
            }
            MotionEvent.ACTION_UP -> {
                // These are the absolute screen coordinates of the lift, not offsets.
                callbacks.onDragEnd(rawX, rawY)
                return true
            }

        }

        // Other actions, such as cancel, fall through to the default handling.
        return super.onTouchEvent(motionEvent)
    }

    interface Callbacks {
        fun onDragStart(dx: Int, dy: Int)
        fun onDrag(dx: Int, dy: Int)
        fun onDragEnd(dx: Int, dy: Int)
        fun onClick()
    }
}
