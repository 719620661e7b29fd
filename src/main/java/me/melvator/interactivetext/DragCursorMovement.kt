/*
 * Turns pointer drags into cursor moves that extend the current selection, and reports each new
 * cursor and selection through the callback.
 */
package me.melvator.interactivetext

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectDragCursorMovement(
    scope: InteractiveScope,
    onCursorChangeCallback: State<(CursorPosition, Selection) -> Unit>,
) {
    detectDragGestures(
        onDrag =  { change, dragAmount ->
            val newCursorPosition = moveCursor(scope, change.position) ?: return@detectDragGestures
            val newSelection = updateSelection(
                scope.selection, scope.cursorPosition, newCursorPosition, scope
            )
            onCursorChangeCallback.value(newCursorPosition, newSelection)
        }
    )
}
