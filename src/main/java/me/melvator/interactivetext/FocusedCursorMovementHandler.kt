/*
 * Applies a cursor move by requesting focus first, storing the new selection in the scope, and
 * then always reporting the new cursor position, with no layout check.
 */
package me.melvator.interactivetext

import androidx.compose.ui.focus.FocusRequester

internal class FocusedCursorMovementHandler(
    private val requester: FocusRequester,
    private val scope: InteractiveScope,
    private val onCursorMovement: (CursorPosition) -> Unit,
) : (CursorPosition, Selection) -> Unit {
    override fun invoke(newCursorPosition: CursorPosition, newSelection: Selection) {
        requester.requestFocus()
        scope.selection = newSelection
        onCursorMovement(newCursorPosition)
    }
}
