/*
 * Places children left to right and wraps to a new row when the next child would pass the usable
 * width. onMeasure computes every child's rectangle and stores it in childBounds, keyed by the
 * child view. onLayout only replays those stored rectangles, so a measure pass must come first,
 * and a child with no entry is not positioned. LinearLayout orientation, gravity and weights play
 * no part.
 */
package com.selladex.lib_base.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import java.util.Hashtable

class AutoLinearLayout : LinearLayout {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Written by onMeasure and read by onLayout. Each measure replaces a child's entry, and no
     * entry is removed here.
     */
    val childBounds = Hashtable<View, ChildBounds>()

    /**
     * A rectangle in this layout's own coordinates, handed unchanged to child.layout.
     */
    inner class ChildBounds {
        var left = 0
        var top = 0
        var right = 0
        var bottom = 0
    }

    /**
     * Ignores the l, t, r, b arguments and uses only the rectangles saved by the latest onMeasure.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val count = childCount
        if (count <= 0) {
            return
        }
        var i = 0
        do {
            val child = getChildAt(i)
            childBounds[child]?.apply {
                child.layout(left, top, right, bottom)
            }
            i++
        } while (i < count)
    }

    /**
     * Width is the spec size whatever its mode. Height ignores heightMeasureSpec and is the lowest
     * child bottom plus this view's own bottom margin.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // 子View可摆放到的最右边界
        val right = width - ((layoutParams as? MarginLayoutParams)?.leftMargin ?: 0) - ((layoutParams as? MarginLayoutParams)?.rightMargin ?: 0)
        val count = childCount
        // This view's own margins act as inner padding: rows start at leftMargin, wrap before
        // width minus both horizontal margins, and the first row starts at topMargin.
        val startLeft = (layoutParams as? MarginLayoutParams)?.leftMargin ?: 0
        var left = startLeft
        var bottom = (layoutParams as? MarginLayoutParams)?.topMargin ?: 0
        var contentBottom = 0
        if (count > 0) {
            var i = 0
            do {
                val bounds = ChildBounds()
                val child = getChildAt(i)
                // measure(0, 0) passes UNSPECIFIED specs, so each child reports its natural size
                // whatever its layout params or the remaining width.
                child.measure(0, 0)
                val childWidth = child.measuredWidth
                val childHeight = child.measuredHeight
                var l = left + ((child.layoutParams as? MarginLayoutParams)?.leftMargin ?: 0)
                var r = l + childWidth
                left = r + ((child.layoutParams as? MarginLayoutParams)?.rightMargin ?: 0)
                var t = bottom + ((child.layoutParams as? MarginLayoutParams)?.topMargin ?: 0)
                var b = t + childHeight
                // The test includes the child's right margin. Example: width 300, no margins,
                // children 120 wide. The first ends at 120 and the second at 240, and the third
                // would reach 360 > 300, so it wraps to l = 0, r = 120.
                if (left > right) {
                    // 当前行放不下，换到下一行
                    l = startLeft + ((child.layoutParams as? MarginLayoutParams)?.leftMargin ?: 0)
                    r = l + childWidth
                    left = r + ((child.layoutParams as? MarginLayoutParams)?.rightMargin ?: 0)
                    // The new row starts below the lowest child so far, the tallest of the previous
                    // row.
                    bottom = maxOf(bottom, contentBottom)
                    t = bottom + ((child.layoutParams as? MarginLayoutParams)?.topMargin ?: 0)
                    b = t + childHeight
                }
                bounds.left = l
                bounds.top = t
                bounds.right = r
                bounds.bottom = b
                childBounds.put(child, bounds)
                // The height comes from the lowest child, wherever it sits in the last row.
                contentBottom = maxOf(contentBottom, b + ((child.layoutParams as? MarginLayoutParams)?.bottomMargin ?: 0))
                i++
            } while (i < count)
        }
        setMeasuredDimension(width, contentBottom + ((layoutParams as? MarginLayoutParams)?.bottomMargin ?: 0))
    }
}
