/*
 * Applies a cursor move: stores the new selection in the scope, then reports the new position or
 * scrolls toward the component that holds it.
 */
package me.melvator.interactivetext

internal class CursorMovementHandler(
    private val scope: InteractiveScope,
    private val onCursorMovement: (CursorPosition) -> Unit,
    private val navigation: ScrollableNavigation,
) : (CursorPosition, Selection) -> Unit {
    override fun invoke(newCursorPosition: CursorPosition, newSelection: Selection) {
        scope.selection = newSelection
        val newComponentUnderCursor = scope.getComponent(newCursorPosition.componentId)
        if (newComponentUnderCursor.isLaidOut) {
            onCursorMovement(newCursorPosition)
        } else {
            // If the component is not laid out, the cursor callback is skipped and only a scroll
            // to that component is requested.
            navigation.requestScroll(ScrollToComponent(newComponentUnderCursor))
        }
    }
}
