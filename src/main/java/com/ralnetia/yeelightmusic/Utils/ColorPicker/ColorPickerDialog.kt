/*
 * Builds a modal colour picker from a builder's settings and reports to a ColorPickerListener.
 * show lays out a ColorWheel with an optional swatch and hex label under it, and wires the wheel's
 * onChange to refresh both and report each move. When OK is pressed it reads the wheel's colour
 * again. The wheel stores the colour as an HSV triple plus a fixed alpha: touches rewrite hue and
 * saturation, and drawing reads the same triple, so the marker and the reported colour always
 * agree.
 */
package com.ralnetia.yeelightmusic.Utils.ColorPicker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ralnetia.yeelightmusic.Utils.YeelightUtils

/**
 * A colour wheel in a dialog: hue around the centre, saturation outward, the value of the initial
 * colour kept. Dragging reports onColorChanged; OK reports onColorPicked, Cancel nothing.
 */
class ColorPickerDialog private constructor(private val builder: ColorPickerBuilder) {

    interface ColorPickerListener {
        fun onColorPicked(color: Int)
        fun onColorChanged(color: Int, fromUser: Boolean)
    }

    /**
     * Each setter returns the builder through apply, so calls chain. build is the only way to get
     * a dialog, because the constructor is private.
     */
    class ColorPickerBuilder(internal val context: Context) {
        internal var alpha = false
        internal var okTitle = "OK"
        internal var cancelTitle = "Cancel"
        internal var indicator = false
        internal var value = false
        internal var color = Color.WHITE

        fun enableAlpha(enable: Boolean) = apply { alpha = enable }
        fun okTitle(title: String) = apply { okTitle = title }
        fun cancelTitle(title: String) = apply { cancelTitle = title }
        fun showIndicator(show: Boolean) = apply { indicator = show }
        fun showValue(show: Boolean) = apply { value = show }
        fun initialColor(initial: Int) = apply { color = initial }
        fun build() = ColorPickerDialog(this)
    }

    fun show(parent: View, listener: ColorPickerListener) {
        val context = parent.context
        // The wheel starts from the builder's colour. With alpha off, the colour is shown fully
        // opaque whatever alpha it had.
        val wheel = ColorWheel(context, builder.color, builder.alpha)
        val size = YeelightUtils.dpToPx(context, 240)
        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        content.addView(wheel, LinearLayout.LayoutParams(size, size))
        // The swatch and label are created even when they are not added, so showColor can update
        // them without checks.
        val indicator = View(context)
        if (builder.indicator) {
            content.addView(indicator, LinearLayout.LayoutParams(size, YeelightUtils.dpToPx(context, 24)))
        }
        val value = TextView(context)
        if (builder.value) {
            content.addView(value)
        }
        val showColor = { color: Int ->
            indicator.setBackgroundColor(color)
            value.text = String.format("#%08X", color)
        }
        // Shows the starting colour before any touch; after that, onChange keeps the swatch and
        // label current.
        showColor(wheel.color())
        wheel.onChange = { color ->
            showColor(color)
            listener.onColorChanged(color, true)
        }

        AlertDialog.Builder(context)
            .setView(content)
            .setPositiveButton(builder.okTitle) { _, _ -> listener.onColorPicked(wheel.color()) }
            .setNegativeButton(builder.cancelTitle, null)
            .show()
    }

    private class ColorWheel(context: Context, initial: Int, alphaEnabled: Boolean) : View(context) {
        private val hsv = FloatArray(3)
        /**
         * Alpha is fixed for the life of the wheel. Touches change only hue and saturation, and
         * nothing here changes hsv[2].
         */
        private val alpha = if (alphaEnabled) Color.alpha(initial) else 255
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val marker = Paint(Paint.ANTI_ALIAS_FLAG)
        var onChange: (Int) -> Unit = {}

        init {
            Color.colorToHSV(initial, hsv)
            marker.style = Paint.Style.STROKE
            marker.strokeWidth = 4f
        }

        /**
         * Rebuilds the colour from hsv on each call; for example, hue 0, saturation 1, value 1 and
         * alpha 255 give 0xFFFF0000.
         */
        fun color() = Color.HSVToColor(alpha, hsv)

        /**
         * Half the shorter side, so the circle fits a view that is not square. It is 0 until the
         * view has been laid out.
         */
        private fun radius() = Math.min(width, height) / 2f

        override fun onDraw(canvas: Canvas) {
            val cx = width / 2f
            val cy = height / 2f
            // Seven stops at 0, 60, ... 300 and then 360 % 360 = 0, so the sweep ends on the red
            // it starts with and shows no seam.
            val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f % 360f, 1f, 1f)) }
            // White at the centre fading to transparent at the rim, drawn over the hues, gives
            // saturation 0 in the middle and 1 at the edge. This matches how onTouchEvent maps
            // distance to saturation.
            paint.shader = ComposeShader(SweepGradient(cx, cy, hues, null),
                RadialGradient(cx, cy, radius(), Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP),
                PorterDuff.Mode.SRC_OVER)
            // The circle must be painted before the darkening below, because SRC_ATOP tints only
            // pixels already drawn, which leaves the corners clear. A value of 0.5 gives black at
            // alpha 127.
            canvas.drawCircle(cx, cy, radius(), paint)
            // Darken the wheel to the value kept from the initial colour
            canvas.drawColor(Color.argb(((1 - hsv[2]) * 255).toInt(), 0, 0, 0), PorterDuff.Mode.SRC_ATOP)
            // Angles follow onTouchEvent's convention: 0 degrees points right and angles grow
            // clockwise because screen y points down, so hue 90 puts the marker straight below the
            // centre.
            val angle = Math.toRadians(hsv[0].toDouble())
            // Black on bright wheels and white on dark ones, so the ring stays visible.
            marker.color = if (hsv[2] > 0.5f) Color.BLACK else Color.WHITE
            canvas.drawCircle(cx + (Math.cos(angle) * hsv[1] * radius()).toFloat(),
                cy + (Math.sin(angle) * hsv[1] * radius()).toFloat(), 12f, marker)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Every action (down, move or up) sets the colour, so a single tap picks one.
            val dx = event.x - width / 2f
            val dy = event.y - height / 2f
            // atan2 gives -180 to 180 degrees; adding 360 and taking % 360 maps that to 0 to 360.
            // For example, -90 (straight above the centre) becomes 270.
            hsv[0] = ((Math.toDegrees(Math.atan2(dy.toDouble(), dx.toDouble())) + 360) % 360).toFloat()
            // Distance over radius, capped at 1, so touches outside the circle pick the rim. A
            // touch at the bottom edge of a square wheel is one radius away and gives 1.
            hsv[1] = Math.min(Math.hypot(dx.toDouble(), dy.toDouble()).toFloat() / radius(), 1f)
            invalidate()
            onChange(color())
            // Returning true claims the gesture, so later move and up events keep arriving here.
            return true
        }
    }
}
