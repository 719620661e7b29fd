package me.melvator.wysiwyg

/**
 * An immutable history of editor states; undo and redo move through it and stay put at its ends.
 */
class UndoManager(
    private val history: List<SourceEditor> = emptyList(),
    private val current: Int = -1,
) {
    val hasHistory: Boolean
        get() = history.isNotEmpty()

    /**
     * Throws while history is empty, since current is then -1.
     */
    val currentHistory: SourceEditor
        get() = history[current]

    // Drops what was undone after the current point.
    fun add(state: SourceEditor): UndoManager = UndoManager(history.take(current + 1) + state, current + 1)

    /**
     * Stays at the first entry; e.g. with 3 states at current 2, undo gives 1, and a following add
     * keeps states 0 and 1 and appends at 2.
     */
    fun undo(): UndoManager = UndoManager(history, maxOf(current - 1, 0))

    /**
     * Stays at the last entry.
     */
    fun redo(): UndoManager = UndoManager(history, minOf(current + 1, history.lastIndex))
}
