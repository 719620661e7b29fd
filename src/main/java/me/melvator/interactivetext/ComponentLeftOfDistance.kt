package me.melvator.interactivetext

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Horizontal distance from the offset to a component lying to its left,
 * or [Float.MAX_VALUE] when the component is not left of the offset.
 */
internal class ComponentLeftOfDistance(private val visualOffset: Offset) : (Rect) -> Float {
    override fun invoke(componentBounds : Rect): Float {
        // A component touching or overlapping the offset counts as not left of it; the result is
        // never zero, e.g. right 40, offset x 100 gives 60.
        return if (componentBounds.right >= visualOffset.x) Float.MAX_VALUE else visualOffset.x - componentBounds.right
    }
}
