package me.melvator.interactivetext

import androidx.compose.ui.text.TextRange

/**
 * Concatenates multiple [TextMapping]s into a combined one.
 */
class ChunkedSourceTextMapping(private val chunks: List<TextMapping>) :
  TextMapping {

  // Smallest range spanning all ranges covered by the chunks.
  override val coveredSourceRange: TextRange? by lazy {
    // Uses min/max so reversed ranges still yield a forward span, e.g. chunks covering 0..5 and
    // 8..12 give 0..12, gap included.
    val mappedRanges = chunks.mapNotNull { it.coveredSourceRange }
    val start = mappedRanges.minOfOrNull { it.min }
    val end = mappedRanges.maxOfOrNull { it.max }
    if (start != null && end != null) TextRange(start, end) else null
  }

  // Smallest source range spanning all ranges the chunks map to.
  override fun toSource(visualTextRange: TextRange): TextRange? {
    // Each chunk answers only for the part of the visual range it covers; chunks returning null
    // are skipped, and the result is null only when no chunk maps it.
    val mappedRanges = chunks.mapNotNull { it.toSource(visualTextRange) }
    val start = mappedRanges.minOfOrNull { it.min }
    val end = mappedRanges.maxOfOrNull { it.max }
    return if (start != null && end != null) TextRange(start, end) else null
  }

  /**
   * Chunks may overlap in source, so several can map the same source range; the shortest candidate
   * is taken as the tightest match.
   */
  override fun toVisual(sourceTextRange: TextRange): TextRange? =
    chunks.map { it.toVisual(sourceTextRange) }
      .filterNotNull()
      .minByOrNull { it.length }

  override fun toString(): String = "ChunkedSourceTextMapping($chunks)"

  companion object {
    /**
     * Concatenates two mappings, flattening chunked mappings into a single list of chunks.
     */
    fun concat(mapping1: TextMapping, mapping2: TextMapping): TextMapping = when {
      // Flattening keeps nesting one level deep, so repeated concatenation does not build chains
      // of wrappers.
      mapping1 is ChunkedSourceTextMapping && mapping2 is ChunkedSourceTextMapping ->
        ChunkedSourceTextMapping(chunks = mapping1.chunks + mapping2.chunks)

      mapping1 is ChunkedSourceTextMapping ->
        ChunkedSourceTextMapping(chunks = mapping1.chunks + listOf(mapping2))

      mapping2 is ChunkedSourceTextMapping ->
        ChunkedSourceTextMapping(chunks = listOf(mapping1) + mapping2.chunks)

      else -> ChunkedSourceTextMapping(chunks = listOf(mapping1, mapping2))
    }
  }
}
