/*
 * Renders an editor whose components show a source text, and turns input from the container,
 * toolbar and autocomplete popup into edits of that source. Every input goes through one command
 * queue, which a launched effect drains through a SourceEditor and the undo history, reporting
 * each result through onChange. Two cursors are kept in step: visual moves are mapped to a source
 * offset through the component under the cursor. After an edit the source cursor is cleared and
 * only requested, and a second effect turns the request into a visual cursor once the components
 * are placed; until then, queued commands wait.
 */
package me.melvator.wysiwyg

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import kotlin.math.abs
import me.melvator.interactivetext.Copy
import me.melvator.interactivetext.CursorPosition
import me.melvator.interactivetext.Cut
import me.melvator.interactivetext.Delete
import me.melvator.interactivetext.InteractiveContainer
import me.melvator.interactivetext.InteractiveScope
import me.melvator.interactivetext.NewLine
import me.melvator.interactivetext.Paste
import me.melvator.interactivetext.Redo
import me.melvator.interactivetext.ReplaceRange
import me.melvator.interactivetext.Selection
import me.melvator.interactivetext.SelectionStyle
import me.melvator.interactivetext.TextInputCommand
import me.melvator.interactivetext.Type
import me.melvator.interactivetext.Undo

@Composable
fun WysiwygEditor(
	editorState: WysiwygEditorState,
	modifier: Modifier = Modifier,
	selectionStyle: SelectionStyle,
	autocompletePlugins: List<AutocompletePlugin>,
	onChange: (newEditorState: WysiwygEditorState) -> Unit,
	components: @Composable WysiwygEditorScope.() -> Unit,
) {
	// Destructuring is positional, so reordering the state's properties would silently change what
	// each of these names holds.
	val (sourceText, interactiveScope, undoManager, sourceCursor, sourceCursorRequest) = editorState
	val clipboardManager = LocalClipboardManager.current
	// Remembered across recompositions; as a snapshot list, its size is a key of the draining
	// effect below, so each add restarts it.
	val inputQueue = remember { mutableStateListOf<TextInputCommand>() }
	// Rebuilt on every composition by running components on a fresh scope, which view and toolbar
	// below then read.
	val editorScope = WysiwygEditorScopeImpl().apply { components() }

	Box {
		InteractiveContainer(
			interactiveScope,
			selectionStyle,
			modifier,
			{ inputQueue.add(it) },
			{ newVisualCursor ->
				editorState.visualCursor = newVisualCursor
				// With no component under the cursor, the visual cursor is still stored but
				// onChange is not called, so the source cursor keeps its old value.
				val component = interactiveScope.componentUnderCursor
					?: return@InteractiveContainer
				val newSourceCursor = component
					.textMapping
					.toSource(TextRange(newVisualCursor.visualOffset))
				// A visual offset with no source counterpart gives null, which clears the source
				// cursor and hides the toolbar.
				onChange(editorState.copy(sourceCursor = newSourceCursor?.start))
			},
		) {
			editorScope.view()
		}

		val visualCursorRect = editorState.visualCursorRect
		// Both are unknown while a cursor request from the last edit is pending, so the toolbar is
		// hidden between an edit and its relayout.
		if (sourceCursor != null && visualCursorRect != null) {
			FloatingToolbar(offset = visualCursorRect.topCenter) {
				editorScope.toolbar { inputQueue.add(it) }
			}
		}

		AutocompletePopup(editorState, autocompletePlugins, { inputQueue.add(it) })
	}

	// Runs again whenever a new source cursor is requested or the components are placed; the
	// request is kept until then, because the source-to-visual mapping needs the layout.
	LaunchedEffect(sourceCursorRequest, interactiveScope.isPlaced) {
		if (interactiveScope.isPlaced) {
			sourceCursorRequest?.let {
				editorState.visualCursor = computeVisualCursor(it, interactiveScope)
				onChange(editorState.copy(sourceCursor = it, sourceCursorRequest = null))
			}
		}
	}

	LaunchedEffect(inputQueue.size, sourceCursor) {
		// Commands are taken from the oldest first and removed as they are handled; a return
		// leaves the rest queued until the queue size or the source cursor changes again.
		// While the cursor of the last edit is still requested, the next commands wait for it.
		if (sourceCursor == null && sourceCursorRequest != null) return@LaunchedEffect
		repeat(inputQueue.size) {
			val input = inputQueue.removeAt(0)
			// The command has already been removed from the queue, so returning here drops it
			// rather than keeping it for later.
			if (editorState.visualCursor == null && input.needsValidCursor) {
				return@LaunchedEffect
			}
			val sourceEditor = SourceEditor(
				sourceText,
				sourceCursor ?: return@LaunchedEffect,
				editorState.sourceSelection,
			)
			var newHistory = undoManager
			val newValue = when (input) {
				Cut -> {
					clipboardManager.setText(AnnotatedString(sourceEditor.selectedText))
					sourceEditor.deleteSelection()
				}
				Copy -> {
					clipboardManager.setText(AnnotatedString(sourceEditor.selectedText))
					sourceEditor
				}
				Paste -> {
					// An empty clipboard pastes an empty string.
					val clipText = clipboardManager.getText()?.text ?: ""
					sourceEditor.type(clipText)
				}
				is Delete -> when (input.size) {
					Delete.Size.LETTER -> when (input.direction) {
						Delete.Direction.BEFORE_CURSOR -> sourceEditor.deleteLetterBeforeCursor()
						Delete.Direction.AFTER_CURSOR -> sourceEditor.deleteLetterAfterCursor()
					}
					Delete.Size.WORD -> when (input.direction) {
						Delete.Direction.BEFORE_CURSOR -> sourceEditor.deleteWordBeforeCursor()
						Delete.Direction.AFTER_CURSOR -> sourceEditor.deleteWordAfterCursor()
					}
				}
				NewLine -> sourceEditor.typeNewLine()
				is Type -> sourceEditor.type(input.text)
				is ReplaceRange -> sourceEditor.replaceRange(
						input.sourceRange,
						input.newSource,
						input.sourceCursorOffset,
				)
				is Undo -> if (undoManager.hasHistory) {
					newHistory = undoManager.undo()
					newHistory.currentHistory
				} else sourceEditor
				is Redo -> if (undoManager.hasHistory) {
					newHistory = undoManager.redo()
					newHistory.currentHistory
				} else sourceEditor
			}

			// Record the edit in the history unless it was an undo or redo.
			if (undoManager == newHistory) {
				// The first recorded edit also stores the state before it, so that state can be
				// undone back to.
				if (!newHistory.hasHistory) {
					newHistory = newHistory.add(sourceEditor)
				}
				newHistory = newHistory.add(newValue)
			}

			// Commands that leave the text and cursor unchanged, such as Copy, fall through, and
			// the loop goes on to the next command.
			if (newValue.hasChangedWrt(sourceEditor)) {
				// The old visual selection no longer matches the new text, so it is cleared.
				editorState.visualSelection = Selection.empty
				val newEditorState = editorState.copy(
					sourceText = newValue.sourceText,
					undoManager = newHistory,
					sourceCursor = null,
					sourceCursorRequest = newValue.sourceCursor,
				)
				onChange(newEditorState)
				// The rest wait for the new state, as this text and cursor are now stale.
				return@LaunchedEffect
			}
		}
	}
}

/**
 * Finds the component covering the source offset and uses its collapsed visual position if the
 * mapping gives one. Otherwise it takes the mapped visual range, or the raw intersection range,
 * and snaps to its start or end, whichever end of the covered source range is nearer.
 */
private fun computeVisualCursor(
	sourceCursor: Int,
	scope: InteractiveScope,
): CursorPosition {
	val componentAtCursor = scope.componentAtSource(sourceCursor)
	componentAtCursor.textMapping.toVisual(TextRange(sourceCursor))
		?.takeIf { it.collapsed }?.apply { return CursorPosition(componentAtCursor.interactiveId, start) }
	return (componentAtCursor.textMapping.coveredSourceRange?.let { coveredRange ->
		// use visual range matching cursor
		componentAtCursor.textMapping.toVisual(TextRange(sourceCursor))
	} ?: componentAtCursor.rawIntersectionRange) // or use whole visual range

	// snap to the end nearest to the cursor in the covered source range if any
	.let { range ->
		componentAtCursor.textMapping.coveredSourceRange?.let {
			// With a covered range of 10..20, cursor 16 gives 6 against 4 and snaps to the end;
			// cursor 15 ties at 5 and snaps to the start.
			val diffToStart = abs(it.start - sourceCursor)
			val diffToEnd = abs(it.end - sourceCursor)
			if (diffToStart <= diffToEnd) range.start else range.end
		} ?: range.start
	}.let { CursorPosition(componentAtCursor.interactiveId, it) }
}

/**
 * A change in any key recreates the state from initialSourceText, discarding edits and undo
 * history.
 */
@Composable fun rememberWysiwygEditorState(
	initialSourceText: String, vararg keys: Any?,
): MutableState<WysiwygEditorState> = remember(*keys) { mutableStateOf(WysiwygEditorState(initialSourceText)) }
