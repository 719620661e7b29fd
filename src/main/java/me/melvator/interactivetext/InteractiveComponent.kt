package me.melvator.interactivetext

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange

/**
 * A text registered with an [InteractiveScope]: where it is, how it is laid out and how it maps to
 * its source.
 */
data class InteractiveComponent(
    val interactiveId: Long,
    val scrollIndex: Int,
    val coordinates: LayoutCoordinates?,
    val rawIntersectionRange: TextRange,
    val textMapping: TextMapping,
    val textLayoutResult: TextLayoutResult?,
    val userData: UserData,
) {
    /**
     * Code that passes this check dereferences coordinates and textLayoutResult with !!.
     */
    val isLaidOut: Boolean
        get() = coordinates?.isAttached == true && textLayoutResult != null
}
