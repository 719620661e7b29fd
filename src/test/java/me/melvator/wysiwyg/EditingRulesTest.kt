/*
 * Exercises SourceEditor's editing operations and UndoManager's history as plain values, without
 * UI. Each operation returns a new editor, so one editor serves as the starting point for several
 * assertions, and UndoManager is reused the same way.
 */
package me.melvator.wysiwyg

import androidx.compose.ui.text.TextRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EditingRulesTest {
    private fun SourceEditor.result() = sourceText to sourceCursor

    @Test
    fun wordDeletionSkipsSpacesAndPunctuationThenTheWord() {
        // From 10, deleting the word before drops the two spaces and then "two", stopping after
        // "one, "; from 8, deleting forward drops "  three"; at the ends of the text the deletions
        // change nothing.
        assertEquals("one, three" to 5, SourceEditor("one, two  three", 10).deleteWordBeforeCursor().result())
        assertEquals("one, two" to 8, SourceEditor("one, two  three", 8).deleteWordAfterCursor().result())
        assertEquals("one, wo  three" to 5, SourceEditor("one, two  three", 5).deleteLetterAfterCursor().result())
        assertEquals("two" to 0, SourceEditor("two", 0).deleteWordBeforeCursor().result())
        assertEquals("two" to 3, SourceEditor("two", 3).deleteLetterAfterCursor().result())
    }

    @Test
    fun aSelectionIsReplacedOrDeletedWhole() {
        // The selection runs backwards, from 7 to 4; selectedText still gives "two".
        val editor = SourceEditor("one two three", 7, TextRange(7, 4))
        assertEquals("two", editor.selectedText)
        assertEquals("one 2 three" to 5, editor.type("2").result())
        assertEquals("one  three" to 4, editor.deleteLetterBeforeCursor().result())
        assertEquals("one  three" to 4, editor.deleteWordAfterCursor().result())
        assertEquals("one \n three" to 5, editor.typeNewLine().result())
        // The cursor ends at 5, which is the range start 4 plus the last argument 1.
        assertEquals("one TWO three" to 5, editor.replaceRange(TextRange(4, 7), "TWO", 1).result())
        // The same text and cursor count as unchanged, even though only one of the editors has a
        // selection.
        assertFalse(editor.hasChangedWrt(SourceEditor("one two three", 7)))
        assertTrue(editor.hasChangedWrt(SourceEditor("one two three", 4)))
    }

    @Test
    fun undoAndRedoStayPutAtTheEndsAndAnEditDropsTheRedoneStates() {
        val states = listOf("a", "ab", "abc").map { SourceEditor(it, it.length) }
        val history = states.fold(UndoManager()) { manager, state -> manager.add(state) }
        assertEquals("abc", history.redo().currentHistory.sourceText)
        assertEquals("a", history.undo().undo().undo().currentHistory.sourceText)
        // Adding after two undos drops "ab" and "abc": redo stays at "x", and undo returns to "a".
        val edited = history.undo().undo().add(SourceEditor("x", 1))
        assertEquals("x", edited.redo().currentHistory.sourceText)
        assertEquals("a", edited.undo().currentHistory.sourceText)
        assertFalse(UndoManager().hasHistory)
    }
}
