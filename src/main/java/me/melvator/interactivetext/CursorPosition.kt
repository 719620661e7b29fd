package me.melvator.interactivetext

/**
 * The cursor stands before the character at [visualOffset] of the component [componentId].
 */
data class CursorPosition(val componentId: Long, val visualOffset: Int)

/**
 * A selection from where it was started to where it ends; the two may be in either document order.
 */
data class Selection(val start: CursorPosition?, val end: CursorPosition?) {
    /**
     * A null start also makes updateSelection anchor at the cursor before the move.
     */
    companion object {
        // Covers nothing.
        val empty = Selection(null, null)
    }
}
