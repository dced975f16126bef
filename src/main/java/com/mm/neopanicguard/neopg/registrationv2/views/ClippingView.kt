/*
 * Acts as a FrameLayout overlay that dims its area with the tutorial color except for circular and
 * rectangular holes, while its children are drawn over it. Holes are kept both as Paths for
 * clipping in onDraw and as Circle or RectF shapes for the hit test in contains. When
 * hideOnTapEnabled is set, a touch inside a hole calls tapClosure and is left unconsumed by the
 * listener; other touches are consumed.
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
import android.widget.FrameLayout
import com.mm.neopanicguard.neopg.R
import org.jetbrains.anko.backgroundColor

class ClippingView : FrameLayout {

    class Circle(val center: Point, val size: Int) {
        operator fun contains(point: Point): Boolean {
            val distance = Math.pow((center.x - point.x).toDouble(), 2.0) + Math.pow((center.y - point.y).toDouble(), 2.0)

            // The squared distance is compared with the squared radius; because size / 2 is
            // integer division, size 101 gives radius 50 and a limit of 2500.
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
     * Circles are checked first, then rectangles; the first match returns true, and with no holes
     * the result is false.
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
                // Looked up on each touch, and 0 is used when the resource id is not found.
                val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
                if (resourceId > 0) {
                    statusBarHeight = resources.getDimensionPixelSize(resourceId)
                }
                if (hideOnTapEnabled) {
                    // Raw coordinates include the status bar, the view does not
                    // Raw coordinates minus the status bar. For example, rawY 500 with a 72 px bar
                    // gives y 428.
                    val point = Point(event.rawX.toInt(), event.rawY.toInt() - statusBarHeight)
                    if (this@ClippingView.contains(point)) {
                        if (tapClosure != null) {
                            tapClosure!!.onClick(this@ClippingView)
                        }
                        return false
                    }
                }
                return true
            }
        })

        // Setting a background, even a transparent one, makes Android run this layout's onDraw,
        // which a FrameLayout otherwise skips.
        backgroundColor = this.resources.getColor(R.color.transparent)
    }

    /**
     * Appends a hole; earlier holes stay until clearClipRegions, which empties the path, rectangle
     * and circle lists together.
     */
    fun setCircleClipRegion(center: Point, size: Int) {
        val path = Path()
        path.addCircle(center.x.toFloat(), center.y.toFloat(), (size / 2).toFloat(), Path.Direction.CCW)
        circles.add(Circle(center, size))
        clipPathArray.add(path)
    }

    /**
     * The RectF is stored as given, so changing it later moves the hit area but not the drawn
     * path, whose coordinates were copied.
     */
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
        // The holes clip only the dimmed layer; the children drawn after it stay whole.
        val saved = canvas.save()
        paint.setARGB(0, 0, 0, 0)
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        for (path in clipPathArray) {
            canvas.drawPaint(paint)
            // Each DIFFERENCE clip subtracts one more hole, so the rectangle below paints only
            // outside every hole.
            canvas.clipPath(path, Region.Op.DIFFERENCE)
        }
        paint.color = this.resources.getColor(R.color.tutorialBackground)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        canvas.restoreToCount(saved)
    }
}
