package kr.cytelor.amiya

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager

/**
 * The floating overlay window: the bubble and the panel of AmiyaAssistView, kept on top of other
 * apps. Touches on the view move the window or are reported to the ViewAction.
 */
class FloatingAmiya(private val context: Context, private val viewAction: ViewAction) : AmiyaAssistView.Callbacks {

    interface ViewAction {
        fun onAction(action: String, data: String?)
    }

    lateinit var mView: AmiyaAssistView
    lateinit var mLayoutParams: WindowManager.LayoutParams
    lateinit var mWindowManager: WindowManager

    /**
     * The screen's bounds: right is its width and bottom its height.
     */
    val rect = Rect()

    private var isShowing = false

    fun create() {
        mWindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        updateRect()

        mView = LayoutInflater.from(context).inflate(R.layout.floating_amiya, null) as AmiyaAssistView
        mView.setCallbacks(this)
    }

    /**
     * The window starts as the bubble, 64dp from the right edge at mid height.
     */
    fun createLayoutParams() {
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_PHONE
        }

        mLayoutParams = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = rect.right - dp2px(64)
            y = rect.bottom / 2
        }
    }

    fun show() {
        if (!isShowing) {
            mWindowManager.addView(mView, mLayoutParams)
            isShowing = true
        }
    }

    fun hide() {
        if (isShowing) {
            mWindowManager.removeView(mView)
            isShowing = false
        }
    }

    /**
     * After a rotation or resize, the bounds are read again.
     */
    fun screenChanged() {
        updateRect()
    }

    fun moveTo(x: Int, y: Int) {
        mLayoutParams.x = x
        mLayoutParams.y = y
        if (isShowing) {
            mWindowManager.updateViewLayout(mView, mLayoutParams)
        }
    }

    /**
     * Slides the window from where it is to (x, y).
     */
    fun animateTo(x: Int, y: Int) {
        val fromX = mLayoutParams.x
        val fromY = mLayoutParams.y
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300
            addUpdateListener {
                val fraction = it.animatedValue as Float
                moveTo(fromX + ((x - fromX) * fraction).toInt(), fromY + ((y - fromY) * fraction).toInt())
            }
            start()
        }
    }

    fun dp2px(dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    private fun updateRect() {
        val metrics = DisplayMetrics()
        mWindowManager.defaultDisplay.getMetrics(metrics)
        rect.set(0, 0, metrics.widthPixels, metrics.heightPixels)
    }

    override fun onDragStart(dx: Int, dy: Int) {}

    override fun onDrag(dx: Int, dy: Int) {
        moveTo(mLayoutParams.x + dx, mLayoutParams.y + dy)
    }

    override fun onDragEnd(dx: Int, dy: Int) {}

    override fun onClick() {
        viewAction.onAction("detect", null)
    }
}
