package me.melvator.interactivetext

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Makes the interactive texts in [content] one document: pointer and keyboard move the cursor and
 * the selection across them, and typed input goes to [onInput] while the cursor is visible.
 * [onCursorMovement] is told where the cursor moves and is expected to set the scope's cursor.
 */
@Composable
fun InteractiveContainer(
    scope: InteractiveScope,
    selectionStyle: SelectionStyle,
    modifier: Modifier = Modifier,
    onInput: (TextInputCommand) -> Unit = DefaultInputHandlerFactory(),
    onCursorMovement: (CursorPosition) -> Unit,
    content: @Composable () -> Unit,
) {
    // Scrolls launched by navigation are tied to this composition.
    val coroutineScope = rememberCoroutineScope()
    // One navigation per scope, kept across recompositions.
    val navigation = remember(scope) { ScrollableNavigation(coroutineScope, scope) }
    // Held as updated state because the pointer detectors restart only when scope changes; this
    // way they still call the handler from the latest composition.
    val pointerMovement = rememberUpdatedState(
        FocusedCursorMovementHandler(scope.focusRequester, scope, onCursorMovement)
    )
    // Rebuilt on each composition, together with the onKeyEvent lambda that captures it.
    val keyMovement = CursorMovementHandler(scope, onCursorMovement, navigation)
    val cursorPosition = scope.cursorPosition
    // Keyed by the cursor, so this runs again on every cursor move.
    LaunchedEffect(cursorPosition) { CursorVisibilityEnsurer(navigation, scope)() }

    // The texts inside read the scope and the selection style from these locals.
    CompositionLocalProvider(LocalInteractiveScope provides scope, LocalSelectionStyle provides selectionStyle) {
        // focusRequester comes before focusable so that requests reach this focus target.
        // textInput consumes only the keys it turns into commands, so other keys reach the other
        // key handlers.
        Box(
            modifier
                .onGloballyPositioned(InteractiveScopePlacement(scope))
                .pointerInput(scope) { detectTapCursorMovement(scope, pointerMovement) }
                .pointerInput(scope) { detectDragCursorMovement(scope, pointerMovement) }
                .focusRequester(scope.focusRequester)
                .focusable()
                .textInput(TextInputRouter(scope, onInput, navigation))
                .onKeyEvent { keyEvent -> moveCursorByKey(scope, keyEvent, keyMovement, navigation) }
                .onKeyEvent(EscapeKeyDeselector(scope))
        ) {
            content()
        }
    }
}

/**
 * Left and Right by a character (Ctrl: by a word), Up and Down by a line keeping the x position,
 * going on to the neighbouring component in document order at a text's start or end; Shift
 * extends the selection, no Shift clears it.
 */
private fun moveCursorByKey(
    scope: InteractiveScope,
    keyEvent: KeyEvent,
    onCursorChange: (CursorPosition, Selection) -> Unit,
    navigation: ScrollableNavigation,
): Boolean {
    // Only key-down moves the cursor; other event types go on to other handlers.
    if (keyEvent.type != KeyEventType.KeyDown) return false
    // Without a cursor, the keys are left to other handlers.
    val cursor = scope.cursorPosition ?: return false
    val component = scope.getComponent(cursor.componentId)
    // The end of rawIntersectionRange is the last offset Right reaches before it leaves the
    // component.
    val length = component.rawIntersectionRange.end
    val offset = cursor.visualOffset
    val newCursor = when (keyEvent.key) {
        Key.DirectionLeft -> when {
            // At the start, Left goes to the end of the previous component in document order.
            offset == 0 -> neighbour(scope, component, -1, navigation)?.let { CursorPosition(it.interactiveId, it.rawIntersectionRange.end) }
            keyEvent.isCtrlPressed -> moveCursorLeftByWord(scope, cursor)
            else -> cursor.copy(visualOffset = offset - 1)
        }
        Key.DirectionRight -> when {
            // >= rather than ==, so a cursor past the end also goes on to the start of the next
            // component.
            offset >= length -> neighbour(scope, component, 1, navigation)?.let { CursorPosition(it.interactiveId, 0) }
            keyEvent.isCtrlPressed -> moveCursorRightByWord(scope, cursor)
            else -> cursor.copy(visualOffset = offset + 1)
        }
        Key.DirectionUp -> moveCursorByLine(scope, component, offset, -1, navigation)
        Key.DirectionDown -> moveCursorByLine(scope, component, offset, 1, navigation)
        else -> return false
    } ?: return true
    // Shift keeps the anchor: the selection's start, or the cursor before this move.
    val selection =
        if (keyEvent.isShiftPressed) updateSelection(scope.selection, cursor, newCursor, scope) else Selection.empty
    onCursorChange(newCursor, selection)
    return true
}

/**
 * Keeps the cursor's x: on the next line within the component, else on the first line (down) or
 * last line (up) of the neighbour.
 */
private fun moveCursorByLine(
    scope: InteractiveScope,
    component: InteractiveComponent,
    offset: Int,
    direction: Int,
    navigation: ScrollableNavigation,
): CursorPosition? {
    val layout = component.textLayoutResult ?: return null
    // Uses the primary-direction position, so a bidi boundary yields a single x.
    val x = layout.getHorizontalPosition(offset, true)
    val line = layout.getLineForOffset(offset) + direction
    if (line in 0 until layout.lineCount) {
        // Uses the middle of the line's height, so the hit test falls inside the line and not on
        // its border with the next one.
        return CursorPosition(component.interactiveId, layout.getOffsetForPosition(Offset(x, layout.lineMiddle(line))))
    }
    val next = neighbour(scope, component, direction, navigation) ?: return null
    val nextLayout = next.textLayoutResult
    // Without a layout there is no x to keep, so the neighbour is entered at 0.
    if (!next.isLaidOut || nextLayout == null) return CursorPosition(next.interactiveId, 0)
    // x is mapped from this component's coordinates into the neighbour's, so texts placed
    // differently keep the same column in the container.
    val nextX = next.coordinates!!.localPositionOf(component.coordinates!!, Offset(x, 0f)).x
    val nextLine = if (direction > 0) 0 else nextLayout.lineCount - 1
    return CursorPosition(next.interactiveId, nextLayout.getOffsetForPosition(Offset(nextX, nextLayout.lineMiddle(nextLine))))
}

/**
 * e.g. a line from 20 to 40 gives 30.
 */
private fun androidx.compose.ui.text.TextLayoutResult.lineMiddle(line: Int) = (getLineTop(line) + getLineBottom(line)) / 2

// The component before (direction -1) or after (direction 1) the given one in document order;
// without one, the list scrolls on so that the next key press finds the item that comes into view.
private fun neighbour(
    scope: InteractiveScope,
    component: InteractiveComponent,
    direction: Int,
    navigation: ScrollableNavigation,
): InteractiveComponent? {
    val ordered = scope.components.sortedWith(ComponentLineOrder(scope))
    // indexOfFirst gives -1 for an unregistered component, so direction 1 then yields the first
    // component and -1 yields null.
    val next = ordered.getOrNull(ordered.indexOfFirst { it.interactiveId == component.interactiveId } + direction)
    // scrollToItem ignores indexes outside the list, so past the first or last item this does
    // nothing.
    if (next == null) navigation.scrollToItem(component.scrollIndex + direction)
    return next
}
