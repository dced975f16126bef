/*
 * Draws a dimmed tutorial overlay with transparent holes cut out of it and reports taps that land
 * in a hole. Each setter stores a hole twice: as a Path that onDraw uses to clip, and as a Circle
 * or RectF that contains uses for hit testing. The three lists therefore grow together, and
 * clearClipRegions empties them together. The touch listener turns screen coordinates into hit
 * points and calls tapClosure when hideOnTapEnabled is set.
 */
package com.mm.neopanicguard.neopg.registrationv2.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Region
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.mm.neopanicguard.neopg.R

class ClippedView : View {

    class Circle(val center: Point, val size: Int) {
        operator fun contains(point: Point): Boolean {
            // A point hits when it lies strictly within size / 2 pixels of center. With center
            // (100,100) and size 100, the point (130,140) is exactly 50 away, so it misses.
            val distance = Math.pow((center.x - point.x).toDouble(), 2.0) + Math.pow((center.y - point.y).toDouble(), 2.0)

            // size / 2 is integer division, so size 101 gives radius 50 and a squared limit of
            // 2500, which is compared with the squared distance.
            return distance < (size / 2) * (size / 2)
        }
    }

    var clipPathArray = ArrayList<Path>()
    var circles = ArrayList<Circle>()
    var rects = ArrayList<RectF>()

    var hideOnTapEnabled = false
    val paint = Paint()
    var tapClosure: OnClickListener? = null
    /**
     * True if the point falls in any circle or rectangle hole; with no holes it is always false.
     */
    operator fun contains(point: Point): Boolean {
        for (circle in circles) {
            if (circle.contains(point)) {
                return true
            }
        }
        for (rect in rects) {
            if (rect.contains(point.x.toFloat(), point.y.toFloat())) {
                return true
            }
        }
        return false
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }


    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    private fun init(context: Context) {
        setOnTouchListener(object : OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                var statusBarHeight = 0
                // The status bar height is looked up on every touch event, and 0 is used if the
                // platform resource is not found.
                val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
                if (resourceId > 0) {
                    statusBarHeight = resources.getDimensionPixelSize(resourceId)
                }
                if (hideOnTapEnabled) {
                    // Raw coordinates include the status bar, the view does not
                    // For example, rawY 300 with a 72 px bar gives y 228.
                    val point = Point(event.rawX.toInt(), event.rawY.toInt() - statusBarHeight)
                    if (this@ClippedView.contains(point)) {
                        if (tapClosure != null) {
                            tapClosure!!.onClick(this@ClippedView)
                        }
                        // Returning false leaves a hole tap unconsumed by this listener, while
                        // every other touch returns true and is consumed by the overlay.
                        return false
                    }
                }
                return true
            }
        })
    }

    /**
     * size is the diameter, so the path's radius is size / 2, matching the hit test.
     */
    fun setCircleClipRegion(center: Point, size: Int) {
        val path = Path()
        path.addCircle(center.x.toFloat(), center.y.toFloat(), (size / 2).toFloat(), Path.Direction.CCW)
        circles.add(Circle(center, size))
        clipPathArray.add(path)
    }

    fun setRectangleClipRegion(rect: RectF) {
        val path = Path()
        path.addRect(rect, Path.Direction.CCW)
        rects.add(rect)
        clipPathArray.add(path)
    }

    fun clearClipRegions() {
        clipPathArray.clear()
        rects.clear()
        circles.clear()
    }

    override fun onDraw(canvas: Canvas) {
        paint.setARGB(0, 0, 0, 0)
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        for (path in clipPathArray) {
            canvas.drawPaint(paint)
            // Each DIFFERENCE clip removes one more hole, so after the loop the clip covers
            // everything outside all holes and the following rectangle fills only that area.
            canvas.clipPath(path, Region.Op.DIFFERENCE)
        }
        paint.color = this.resources.getColor(R.color.tutorialBackground)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }
}
