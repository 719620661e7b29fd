package me.melvator.interactivetext

import androidx.compose.ui.geometry.Offset

/**
 * The cursor at the character under [position], given in the container's coordinates: in the
 * laid-out component there, else at the near end of the closest component on that line, or null
 * where no text is on that line.
 */
fun moveCursor(scope: InteractiveScope, position: Offset): CursorPosition? {
    val leftOf = ComponentLeftOfDistance(position)
    val rightOf = ComponentRightOfDistance(position)
    // Only components whose vertical span holds y count; one whose horizontal span holds x ranks
    // -1, ahead of the rest, which rank by the smaller of the two side distances.
    val component = scope.components
        .mapNotNull { component -> scope.boundsOf(component)?.let { component to it } }
        .filter { (_, bounds) -> position.y >= bounds.top && position.y < bounds.bottom }
        .minByOrNull { (_, bounds) ->
            if (position.x in bounds.left..bounds.right) -1f else minOf(leftOf(bounds), rightOf(bounds))
        }?.first ?: return null
    // Layout offsets are local to the text, so the container point is mapped into the component
    // first; boundsOf gave bounds only for a laid-out component in an attached container, so
    // neither is null here.
    val localPosition = component.coordinates!!.localPositionOf(scope.containerCoordinates!!, position)
    return CursorPosition(component.interactiveId, component.textLayoutResult!!.getOffsetForPosition(localPosition))
}

/**
 * To the start of the word at or left of the cursor, within the component's text.
 */
fun moveCursorLeftByWord(scope: InteractiveScope, cursor: CursorPosition): CursorPosition =
    cursor.copy(visualOffset = wordStartBefore(componentText(scope, cursor), cursor.visualOffset))

/**
 * To the end of the word at or right of the cursor, within the component's text.
 */
fun moveCursorRightByWord(scope: InteractiveScope, cursor: CursorPosition): CursorPosition =
    cursor.copy(visualOffset = wordEndAfter(componentText(scope, cursor), cursor.visualOffset))

/**
 * The selection anchored at [oldCursor] when [selection] is empty, else the same anchor, both
 * ending at [newCursor].
 */
fun updateSelection(
    selection: Selection,
    oldCursor: CursorPosition?,
    newCursor: CursorPosition,
    scope: InteractiveScope,
): Selection = Selection(selection.start ?: oldCursor ?: newCursor, newCursor)

/**
 * Empty while the component has no layout, so word moves then land at 0.
 */
private fun componentText(scope: InteractiveScope, cursor: CursorPosition): String =
    scope.getComponent(cursor.componentId).textLayoutResult?.layoutInput?.text?.text ?: ""

/**
 * Skips the non-word characters left of offset, then the word; e.g. "ab  cd" from 4 gives 0 and
 * from 6 gives 4. An offset outside the text is clamped first.
 */
internal fun wordStartBefore(text: String, offset: Int): Int {
    var i = offset.coerceIn(0, text.length)
    while (i > 0 && !text[i - 1].isLetterOrDigit()) i--
    while (i > 0 && text[i - 1].isLetterOrDigit()) i--
    return i
}

/**
 * The mirror of wordStartBefore: "ab  cd" from 2 gives 6 and from 0 gives 2.
 */
internal fun wordEndAfter(text: String, offset: Int): Int {
    var i = offset.coerceIn(0, text.length)
    while (i < text.length && !text[i].isLetterOrDigit()) i++
    while (i < text.length && text[i].isLetterOrDigit()) i++
    return i
}
