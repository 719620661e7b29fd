/*
 * Maps taps to cursor moves: a press places the cursor and clears the selection, and a double tap
 * selects a word with the cursor at its end.
 */
package me.melvator.interactivetext

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectTapCursorMovement(
    scope: InteractiveScope,
    onCursorChangeCallback: State<(CursorPosition, Selection) -> Unit>,
) {
    detectTapGestures(
        // Double tap selects the word under the pointer.
        onDoubleTap = { offset ->
            val clickedCursorPosition = moveCursor(scope, offset) ?: return@detectTapGestures
            val wordStartCursorPosition = moveCursorLeftByWord(scope, clickedCursorPosition)
            val wordEndCursorPosition = moveCursorRightByWord(scope, wordStartCursorPosition)
            onCursorChangeCallback.value(
                wordEndCursorPosition, Selection(wordStartCursorPosition, wordEndCursorPosition)
            )
        },
        onPress = { offset ->
            val newCursorPosition = moveCursor(scope, offset) ?: return@detectTapGestures
            onCursorChangeCallback.value(newCursorPosition, Selection.empty)
        },
    )
}
