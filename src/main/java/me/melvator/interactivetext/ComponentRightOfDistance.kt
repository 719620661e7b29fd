package me.melvator.interactivetext

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Horizontal distance from the offset to a component lying to its right,
 * or [Float.MAX_VALUE] when the component is not right of the offset.
 */
internal class ComponentRightOfDistance(private val visualOffset: Offset) : (Rect) -> Float {
    override fun invoke(componentBounds : Rect): Float {
        // A component touching or overlapping the offset counts as not right of it, e.g. left 130,
        // offset x 100 gives 30.
        return if (componentBounds.left <= visualOffset.x) Float.MAX_VALUE else componentBounds.left - visualOffset.x
    }
}
