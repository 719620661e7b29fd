/*
 * A callback that marks the shared popup state dismissed, then asks the editor's focus requester
 * to take focus back.
 */
package me.melvator.wysiwyg

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

private class AutocompletePopupDismiss(
    private val editorFocusRequester: FocusRequester,
    private val dismissed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        dismissed.value = true
        editorFocusRequester.requestFocus()
    }
}
