package me.melvator.wysiwyg

import androidx.compose.runtime.Composable
import me.melvator.interactivetext.TextInputCommand

/**
 * What the caller gives a [WysiwygEditor]: the view of its interactive texts and the toolbar shown
 * at the cursor, which sends its commands through the handler it is given.
 */
interface WysiwygEditorScope {
    /**
     * Set by the caller's builder block.
     */
    var view: @Composable () -> Unit
    var toolbar: @Composable (handleInput: (TextInputCommand) -> Unit) -> Unit
}

/**
 * Defaults to an empty view and EmptyToolbar, so an editor that sets neither still composes.
 */
internal class WysiwygEditorScopeImpl : WysiwygEditorScope {
    override var view: @Composable () -> Unit = {}
    override var toolbar: @Composable (handleInput: (TextInputCommand) -> Unit) -> Unit =
        { EmptyToolbar.invoke(it) }
}
