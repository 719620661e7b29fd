package me.melvator.interactivetext

import androidx.compose.ui.text.TextRange

/**
 * Maps between offsets in a displayed (visual) text and offsets in the source text it shows.
 * The library's caller implements it for its texts.
 */
interface TextMapping {
    // The source range that this mapping covers, or null when it covers none.
    val coveredSourceRange: TextRange?

    fun toSource(visualTextRange: TextRange): TextRange?

    fun toVisual(sourceTextRange: TextRange): TextRange?
}
