/*
 * Turns key-down events into `TextInputCommand` objects. Enter, Backspace and Delete are checked
 * first, so Ctrl+Backspace becomes a word deletion rather than falling through. Ctrl picks
 * shortcuts and word deletions, and a character typed without Ctrl or Alt becomes `Type`.
 */
package me.melvator.interactivetext

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint

/**
 * Turns key presses into text input commands for [handler]; returns true only for the keys that
 * became a command, so that other key handlers see the rest.
 */
fun Modifier.textInput(handler: (TextInputCommand) -> Unit): Modifier = onKeyEvent { keyEvent ->
    if (keyEvent.type != KeyEventType.KeyDown) return@onKeyEvent false
    val ctrl = keyEvent.isCtrlPressed
    val deleteSize = if (ctrl) Delete.Size.WORD else Delete.Size.LETTER
    val command = when {
        keyEvent.key == Key.Enter -> NewLine
        keyEvent.key == Key.Backspace -> Delete(deleteSize, Delete.Direction.BEFORE_CURSOR)
        keyEvent.key == Key.Delete -> Delete(deleteSize, Delete.Direction.AFTER_CURSOR)
        ctrl && keyEvent.key == Key.C -> Copy
        ctrl && keyEvent.key == Key.X -> Cut
        ctrl && keyEvent.key == Key.V -> Paste
        // Ctrl+Shift+Z redoes, just as Ctrl+Y does.
        ctrl && keyEvent.key == Key.Z -> if (keyEvent.isShiftPressed) Redo else Undo
        ctrl && keyEvent.key == Key.Y -> Redo
        // With Ctrl or Alt held nothing is typed, so shortcuts never insert text. Code points that
        // are control characters or undefined produce no command.
        !ctrl && !keyEvent.isAltPressed && !Character.isISOControl(keyEvent.utf16CodePoint) &&
            Character.isDefined(keyEvent.utf16CodePoint) ->
            Type(String(Character.toChars(keyEvent.utf16CodePoint)))
        else -> null
    } ?: return@onKeyEvent false
    // Returning true consumes the key, so no later key handler acts on a key that already became a
    // command.
    handler(command)
    true
}
