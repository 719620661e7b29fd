package me.melvator.interactivetext

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

/**
 * When user presses Escape, deselect the selection.
 */
internal class EscapeKeyDeselector(private val scope: InteractiveScope) : (KeyEvent) -> Boolean {
    /**
     * Returning false keeps Escape available to other handlers after clearing the selection.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.key == Key.Escape) {
            scope.selection = Selection.empty
        }

        // Let other key event handlers process this.
        return false
    }
}
