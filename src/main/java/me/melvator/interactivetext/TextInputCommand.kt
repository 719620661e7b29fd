package me.melvator.interactivetext

import androidx.compose.ui.text.TextRange

/**
 * A command that text input produces; [needsValidCursor] is true for those that act at the cursor.
 */
sealed class TextInputCommand(val needsValidCursor: Boolean)

/**
 * Copy, Cut, Undo, Redo and ReplaceRange do not require a valid cursor.
 */
object Copy : TextInputCommand(false)

object Cut : TextInputCommand(false)

object Paste : TextInputCommand(true)

object NewLine : TextInputCommand(true)

object Undo : TextInputCommand(false)

object Redo : TextInputCommand(false)

/**
 * From key presses this holds one code point, which may be two UTF-16 chars.
 */
data class Type(val text: String) : TextInputCommand(true)

/**
 * Ctrl picks the size; Backspace gives BEFORE_CURSOR and Delete gives AFTER_CURSOR.
 */
data class Delete(val size: Size, val direction: Direction) : TextInputCommand(true) {
    enum class Size { LETTER, WORD }

    enum class Direction { BEFORE_CURSOR, AFTER_CURSOR }
}

/**
 * Replaces [sourceRange] with [newSource]; the cursor goes [sourceCursorOffset] past the range's
 * start, or after the new source when it is null.
 */
data class ReplaceRange(
    val sourceRange: TextRange,
    val newSource: String,
    val sourceCursorOffset: Int? = null,
) : TextInputCommand(false)
