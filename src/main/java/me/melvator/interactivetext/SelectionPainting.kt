/*
 * Draws the cursor and the selection on interactive texts. `cursorLine` draws a line at the cursor
 * rectangle over the text. `paintSelection` paints, behind each component, the part of the scope's
 * shared selection that falls inside it. At draw time it orders the two selection ends with
 * `ComponentLineOrder` and gives each component a range: from the first end's offset or 0, up to
 * the last end's offset or the text length. Components outside that span paint nothing. The colour
 * comes from `LocalSelectionStyle`, which the container provides.
 */
package me.melvator.interactivetext

import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

// The container's selection style, which its texts paint their selected parts in.
internal val LocalSelectionStyle = staticCompositionLocalOf { SelectionStyle(Color(0x663399FF)) }

/**
 * Draws the cursor line before the character at [visualOffset].
 */
fun Modifier.cursorLine(textLayoutResult: TextLayoutResult?, visualOffset: Int): Modifier =
    textLayoutResult?.let { layout ->
        drawWithContent {
            drawContent()
            // The offset is coerced into 0..length so that it stays in the range `getCursorRect`
            // accepts; in a 10-character text an offset of 12 is drawn at 10.
            val rect = layout.getCursorRect(visualOffset.coerceIn(0, layout.layoutInput.text.length))
            // The line runs down the centre of the cursor rectangle, 2 dp wide, and is drawn after
            // the content so it sits on top of the text.
            drawLine(Color.Black, rect.topCenter, rect.bottomCenter, 2.dp.toPx())
        }
    } ?: this

/**
 * Paints the part of this component's text that the scope's selection covers, in document order
 * when the selection spans several components.
 */
fun Modifier.paintSelection(scope: InteractiveScope, interactiveId: Long): Modifier = composed {
    // The style is read here, in composition, because the `drawBehind` block is not composable;
    // `composed` is what makes that read possible.
    val style = LocalSelectionStyle.current
    drawBehind {
        val (start, end) = scope.selection
        if (start == null || end == null) return@drawBehind
        val component = scope.findComponent(interactiveId) ?: return@drawBehind
        val layout = component.textLayoutResult ?: return@drawBehind
        val order = ComponentLineOrder(scope)
        // Ends in the same component compare by offset; otherwise by document order. With start
        // (5, 3) and end (2, 7), where component 2 comes first, `first` is the end.
        val first = listOf(start, end).minWith { a, b ->
            if (a.componentId == b.componentId) a.visualOffset.compareTo(b.visualOffset)
            else order(scope.getComponent(a.componentId), scope.getComponent(b.componentId))
        }
        // Identity is compared, so when both ends are equal values `first` is start and `last` is
        // end.
        val last = if (first === start) end else start
        val length = layout.layoutInput.text.length
        // A component after the first end starts at 0; one before it returns without painting.
        val from = when (interactiveId) {
            first.componentId -> first.visualOffset
            else -> if (order(scope.getComponent(first.componentId), component) < 0) 0 else return@drawBehind
        }
        val to = when (interactiveId) {
            last.componentId -> last.visualOffset
            else -> if (order(component, scope.getComponent(last.componentId)) < 0) length else return@drawBehind
        }
        // Equal ends paint nothing; both ends are coerced into the text.
        if (from < to) {
            drawPath(layout.getPathForRange(from.coerceIn(0, length), to.coerceIn(0, length)), style.color)
        }
    }
}
