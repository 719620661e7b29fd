package me.melvator.wysiwyg

import androidx.compose.ui.text.TextRange
import me.melvator.interactivetext.wordEndAfter
import me.melvator.interactivetext.wordStartBefore

/**
 * An immutable source text with its cursor and selection; each edit returns a new one.
 */
class SourceEditor(
    val sourceText: String,
    val sourceCursor: Int,
    private val sourceSelection: TextRange = TextRange(sourceCursor),
) {
    /**
     * substring throws unless the selection lies within sourceText.
     */
    val selectedText: String
        get() = sourceText.substring(sourceSelection.min, sourceSelection.max)

    /**
     * Leaves a collapsed cursor at the selection's start.
     */
    fun deleteSelection(): SourceEditor = replace(sourceSelection.min, sourceSelection.max, "")

    // Replaces the selection when there is one.
    fun type(text: String): SourceEditor =
        if (sourceSelection.collapsed) replace(sourceCursor, sourceCursor, text) else replace(sourceSelection.min, sourceSelection.max, text)

    fun typeNewLine(): SourceEditor = type("\n")

    /**
     * At 0 the range is empty, so nothing is deleted.
     */
    fun deleteLetterBeforeCursor(): SourceEditor = deleteBeforeCursor(maxOf(sourceCursor - 1, 0))

    /**
     * At the end the range is empty, so nothing is deleted.
     */
    fun deleteLetterAfterCursor(): SourceEditor = deleteAfterCursor(minOf(sourceCursor + 1, sourceText.length))

    /**
     * e.g. "ab cd" with the cursor at 5 deletes "cd", leaving "ab ".
     */
    fun deleteWordBeforeCursor(): SourceEditor = deleteBeforeCursor(wordStartBefore(sourceText, sourceCursor))

    fun deleteWordAfterCursor(): SourceEditor = deleteAfterCursor(wordEndAfter(sourceText, sourceCursor))

    /**
     * The cursor goes [sourceCursorOffset] past the range's start, or after [newSource] when it is
     * null.
     */
    fun replaceRange(sourceRange: TextRange, newSource: String, sourceCursorOffset: Int?): SourceEditor =
        SourceEditor(
            sourceText.replaceRange(sourceRange.min, sourceRange.max, newSource),
            sourceRange.min + (sourceCursorOffset ?: newSource.length),
        )

    /**
     * The selection is not compared, so a change to the selection alone counts as no change.
     */
    fun hasChangedWrt(other: SourceEditor): Boolean =
        sourceText != other.sourceText || sourceCursor != other.sourceCursor

    // Each deletion deletes the selection instead when there is one.
    private fun deleteBeforeCursor(start: Int) =
        if (sourceSelection.collapsed) replace(start, sourceCursor, "") else deleteSelection()

    private fun deleteAfterCursor(end: Int) =
        if (sourceSelection.collapsed) replace(sourceCursor, end, "") else deleteSelection()

    /**
     * Every edit goes through replaceRange, so the result always has a collapsed selection at its
     * cursor.
     */
    private fun replace(start: Int, end: Int, text: String) =
        replaceRange(TextRange(start, end), text, null)
}
