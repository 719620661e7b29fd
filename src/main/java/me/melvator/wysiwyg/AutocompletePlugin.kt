package me.melvator.wysiwyg

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import me.melvator.interactivetext.TextInputCommand

/**
 * Suggests completions for the editor's state; the library's caller implements it.
 */
interface AutocompletePlugin {
    val name: String

    /**
     * Gets the current state; returns an empty list when nothing fits.
     */
    fun generateSuggestions(editorState: WysiwygEditorState): List<AutocompleteSuggestion>
}

/**
 * One row of the autocomplete popup: [render] draws it, [onClick] applies it through [handleInput].
 */
interface AutocompleteSuggestion {
    /**
     * The suggestion applies itself by passing commands to handleInput, e.g. a ReplaceRange.
     */
    fun onClick(handleInput: (TextInputCommand) -> Unit)

    @Composable
    fun render(rowScope: RowScope)
}
