package me.melvator.wysiwyg

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextRange
import me.melvator.interactivetext.CursorPosition
import me.melvator.interactivetext.InteractiveScope
import me.melvator.interactivetext.Selection

/**
 * The state of a [WysiwygEditor]: its source text, the scope of its interactive texts, its undo
 * history, the source cursor and a source cursor waiting to be shown.
 */
data class WysiwygEditorState(
    val sourceText: String,
    val interactiveScope: InteractiveScope = InteractiveScope(),
    val undoManager: UndoManager = UndoManager(),
    val sourceCursor: Int? = null,
    val sourceCursorRequest: Int? = null,
) {
    /**
     * Stored in the shared scope, not in this data class, so copies of the state share the cursor
     * and the selection.
     */
    var visualCursor: CursorPosition?
        get() = interactiveScope.cursorPosition
        set(value) {
            interactiveScope.cursorPosition = value
        }

    var visualSelection: Selection
        get() = interactiveScope.selection
        set(value) {
            interactiveScope.selection = value
        }

    // The cursor's rectangle in the container's coordinates, or null while its component is not
    // laid out.
    val visualCursorRect: Rect?
        get() {
            val cursor = visualCursor ?: return null
            // Together, these checks keep the !! below from failing: a laid-out component has both
            // a layout and coordinates.
            val component = interactiveScope.componentUnderCursor?.takeIf { it.isLaidOut } ?: return null
            val container = interactiveScope.containerCoordinates?.takeIf { it.isAttached } ?: return null
            val layout = component.textLayoutResult!!
            // Clamped into 0..text length, the range getCursorRect accepts.
            val rect = layout.getCursorRect(cursor.visualOffset.coerceIn(0, layout.layoutInput.text.length))
            // The rect is local to the text, so its top-left is moved into container coordinates;
            // the size is unchanged.
            return Rect(container.localPositionOf(component.coordinates!!, rect.topLeft), rect.size)
        }

    // The source range that the visual selection maps to, collapsed at the source cursor when
    // nothing is selected.
    val sourceSelection: TextRange
        get() {
            // A missing source cursor counts as 0.
            val collapsed = TextRange(sourceCursor ?: 0)
            // Either end missing, or an end that maps to no source offset, gives the collapsed
            // range.
            val ends = listOf(visualSelection.start ?: return collapsed, visualSelection.end ?: return collapsed)
                .map { cursor ->
                    interactiveScope.getComponent(cursor.componentId).textMapping
                        .toSource(TextRange(cursor.visualOffset))?.start ?: return collapsed
                }
            // Ordered, since the selection's ends may come in either order.
            return TextRange(ends.min(), ends.max())
        }
}
