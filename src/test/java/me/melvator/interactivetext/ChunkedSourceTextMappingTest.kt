/*
 * Checks how ChunkedSourceTextMapping combines per-chunk TextMappings. Covered source ranges join,
 * visual-to-source conversion joins the overlapping parts of the chunks, and source-to-visual
 * conversion needs one chunk that holds the whole range. Two fakes supply the chunks: Shift, with
 * a fixed offset, and Nothing, which maps nothing.
 */
package me.melvator.interactivetext

import androidx.compose.ui.text.TextRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChunkedSourceTextMappingTest {
    // Visual offsets 0..length show source offsets sourceStart..sourceStart+length.
    private class Shift(private val visualStart: Int, private val sourceStart: Int, private val length: Int) : TextMapping {
        override val coveredSourceRange = TextRange(sourceStart, sourceStart + length)

        override fun toSource(visualTextRange: TextRange): TextRange? {
            // The visual range is clipped to this chunk; when it misses the chunk, start exceeds
            // end and the result is null.
            val start = visualTextRange.min.coerceAtLeast(visualStart)
            val end = visualTextRange.max.coerceAtMost(visualStart + length)
            return if (start <= end) TextRange(start - visualStart + sourceStart, end - visualStart + sourceStart) else null
        }

        /**
         * A source range is only converted when it lies wholly inside the chunk.
         */
        override fun toVisual(sourceTextRange: TextRange): TextRange? =
            if (sourceTextRange.min >= sourceStart && sourceTextRange.max <= sourceStart + length)
                TextRange(sourceTextRange.min - sourceStart + visualStart, sourceTextRange.max - sourceStart + visualStart)
            else null
    }

    // Maps nothing, like a decoration with no source.
    private object Nothing : TextMapping {
        override val coveredSourceRange: TextRange? = null
        override fun toSource(visualTextRange: TextRange): TextRange? = null
        override fun toVisual(sourceTextRange: TextRange): TextRange? = null
    }

    @Test
    fun concatenatedChunksMapBothWays() {
        // "**bold** text" shown as "bold text": visual 0..4 is source 2..6, visual 4..9 is source 8..13.
        val mapping = ChunkedSourceTextMapping.concat(Shift(0, 2, 4), Shift(4, 8, 5))
        assertEquals(TextRange(2, 13), mapping.coveredSourceRange)
        // Visual 1..6 clips to 1..4 in the first chunk (source 3..6) and to 4..6 in the second
        // (source 8..10); the result spans 3 to 10.
        assertEquals(TextRange(3, 10), mapping.toSource(TextRange(1, 6)))
        assertEquals(TextRange(6, 8), mapping.toVisual(TextRange(10, 12)))
        assertEquals(TextRange(1, 1), mapping.toVisual(TextRange(3)))
        // Source 0..1 lies before both chunks, so no visual range exists.
        assertNull(mapping.toVisual(TextRange(0, 1)))
    }

    @Test
    fun chunksThatMapNothingAreSkipped() {
        val mapping = ChunkedSourceTextMapping.concat(ChunkedSourceTextMapping(listOf(Nothing, Shift(1, 5, 3))), Nothing)
        assertEquals(TextRange(5, 8), mapping.coveredSourceRange)
        // Only the Shift chunk covers visual 1..2, which gives source 5..6.
        assertEquals(TextRange(5, 6), mapping.toSource(TextRange(0, 2)))
        assertEquals(TextRange(2, 3), mapping.toVisual(TextRange(6, 7)))
        assertNull(ChunkedSourceTextMapping(listOf(Nothing)).coveredSourceRange)
        assertNull(ChunkedSourceTextMapping(listOf(Nothing)).toSource(TextRange(0, 1)))
    }
}
