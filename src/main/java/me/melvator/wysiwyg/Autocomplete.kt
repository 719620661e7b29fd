/*
 * Shows a keyboard-driven suggestion menu under the editor's cursor, filled by a list of
 * autocomplete plugins. AutocompletePopup decides whether a menu should appear at all: it needs a
 * cursor rectangle and at least one suggestion, and otherwise hands focus back to the editor.
 * AutocompleteMenu takes focus itself, so it gets key events while typed text still reaches the
 * editor through handleInput. Navigation uses one running index over all suggestions, in the same
 * order they are drawn.
 */
package me.melvator.wysiwyg

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import me.melvator.interactivetext.TextInputCommand
import me.melvator.interactivetext.textInput
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.MenuItemState
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.theme.menuStyle

@Composable
fun AutocompletePopup(
    editorState: WysiwygEditorState,
    plugins: List<AutocompletePlugin>,
    handleInput: (TextInputCommand) -> Unit,
) {
    // Keyed on editorState only, so after Escape the popup stays hidden for every later sourceText
    // of that editor state and returns only with a new editorState.
    var dismissed by remember(editorState) { mutableStateOf(false) }
    if (dismissed) return

    val focusRequester = editorState.interactiveScope.focusRequester
    val sourceText = editorState.sourceText
    // The cursor rectangle is read again only when sourceText changes; when there is none, no menu
    // is drawn and focus goes back to the editor's own requester.
    val cursorRect = remember(sourceText) { editorState.visualCursorRect } ?: run {
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
        return
    }

    // Map iteration keeps the plugins' list order, which sets both the header order and the flat
    // index order used for keyboard selection.
    val suggestions = remember(sourceText) { plugins.associateWith { it.generateSuggestions(editorState) } }
    // This early return guarantees AutocompleteMenu never sees an empty flat list, so its modulo
    // and indexing below always have at least one item.
    if (suggestions.flatMap { it.value }.isEmpty()) {
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
        return
    }

    FloatingToolbar(cursorRect.bottomLeft, FloatingAlignment.TOP) {
        // Dismissing both hides the popup and returns focus to the editor, since the menu held it.
        AutocompleteMenu(editorState.sourceText, suggestions, handleInput) {
            dismissed = true
            focusRequester.requestFocus()
        }
    }
}

@Composable
private fun AutocompleteMenu(
    sourceText: String,
    suggestions: Map<AutocompletePlugin, List<AutocompleteSuggestion>>,
    handleInput: (TextInputCommand) -> Unit,
    onDismissRequest: () -> Unit,
) {
    val menuFocusRequester = remember { FocusRequester() }
    // Takes focus again on each text change, so arrow keys and Enter keep reaching the menu while
    // the user types.
    LaunchedEffect(sourceText) {
        menuFocusRequester.requestFocus()
    }
    // Selection resets to the first suggestion whenever sourceText changes.
    var selectedSuggestion by remember(sourceText) { mutableStateOf(0) }
    // Flattened in the same map order as the drawing loop below, so selectedSuggestion and the
    // loop counter i name the same item.
    val flatSuggestions = suggestions.values.flatten()
    Column(
        modifier =
            Modifier
                .border(
                    width = JewelTheme.menuStyle.metrics.borderWidth,
                    color = JewelTheme.menuStyle.colors.border,
                    shape = RoundedCornerShape(JewelTheme.menuStyle.metrics.cornerSize),
                )
                .shadow(
                    elevation = JewelTheme.menuStyle.metrics.shadowSize,
                    shape = RoundedCornerShape(JewelTheme.menuStyle.metrics.cornerSize),
                )
                .clip(RoundedCornerShape(JewelTheme.menuStyle.metrics.cornerSize))
                .background(JewelTheme.menuStyle.colors.background)
                .padding(JewelTheme.menuStyle.metrics.contentPadding)
                .focusRequester(menuFocusRequester)
                .focusable()
                .width(IntrinsicSize.Max)
                .textInput(handleInput)
                .onKeyEvent { keyEvent ->
                    if (keyEvent.type != KeyEventType.KeyDown) return@onKeyEvent false
                    when (keyEvent.key) {
                        Key.Escape -> onDismissRequest()
                        Key.Enter -> {
                            // Enter runs the selected suggestion and consumes the key, so the
                            // editor does not also get a newline.
                            flatSuggestions[selectedSuggestion].onClick(handleInput)
                            return@onKeyEvent true
                        }
                        // Wraps upward: with three suggestions, index 0 becomes 2.
                        Key.DirectionUp -> {
                            selectedSuggestion =
                                if (selectedSuggestion == 0) flatSuggestions.size - 1
                                else selectedSuggestion - 1
                        }
                        Key.DirectionDown -> {
                            // Wraps downward: with three suggestions, index 2 becomes (2 + 1) % 3
                            // = 0.
                            selectedSuggestion = (selectedSuggestion + 1) % flatSuggestions.size
                        }
                    }
                    // Escape and the arrow keys still report the event as unhandled.
                    false
                },
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Counts suggestions across all plugins so each row can compare its flat position with
        // selectedSuggestion.
        var i = 0
        for ((plugin, pluginSuggestions) in suggestions) {
            // Each plugin gets a header line, even when it returned no suggestions.
            Text(
                modifier = Modifier.padding(JewelTheme.menuStyle.metrics.itemMetrics.contentPadding),
                text = plugin.name,
                color =
                    JewelTheme.menuStyle.colors.itemColors
                        .contentFor(MenuItemState.of(false, false))
                        .value,
            )
            for (suggestion in pluginSuggestions) {
                Row(
                    modifier =
                        Modifier
                            .clickable { suggestion.onClick(handleInput) }
                            .background(
                                JewelTheme.menuStyle.colors.itemColors
                                    .backgroundFor(
                                        MenuItemState.of(false, true, i == selectedSuggestion)
                                    )
                                    .value
                            )
                            .padding(JewelTheme.menuStyle.metrics.itemMetrics.contentPadding)
                            .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The suggestion draws its own content inside the row's RowScope.
                    suggestion.render(this)
                }
                i++
            }
        }
    }
}
