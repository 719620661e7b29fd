package me.melvator.interactivetext

import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange

/**
 * To be applied to interactive texts, this component determines cursor and selection behavior.
 *
 * @param interactiveId the id of the component.
 * @param textLayoutResult the structure of the text (use [TextLayoutResult.getBoundingBox] to find the location of
 *  pixels on the screen, [TextLayoutResult.getCursorRect] to find the location of a [TextRange] on the screen,
 *  [TextLayoutResult.getOffsetForPosition] to find the [TextRange] at a particular location on the screen, etc)
 * @param textMapping mapping between raw and visual offsets in the [textLayoutResult].
 * @param textLength length of the raw text.
 * @param userData optional custom data to store in the component.
 * @receiver Modifier
 * @return Modifier
 */
fun Modifier.interactiveText(
    interactiveId: Long,
    textLayoutResult: TextLayoutResult?,
    textMapping: TextMapping,
    textLength: Int,
    userData: UserData = UserData.empty,
) = composed {
    // Without a surrounding interactive scope the text stays plain: no cursor, selection or
    // registration.
    val scope: InteractiveScope = LocalInteractiveScope.current ?: return@composed Modifier
    val cursorData = scope.cursorPosition
    val scrollIndex = LocalScrollIndex.current
    var interactiveModifier: Modifier = Modifier
    // Only the component holding the cursor draws the cursor line, at the cursor's visual offset.
    if (cursorData != null && cursorData.componentId == interactiveId) {
        interactiveModifier = interactiveModifier.cursorLine(textLayoutResult, cursorData.visualOffset)
    }

    // Registration runs on every global positioning, so the scope always holds the latest
    // coordinates and the full raw range from 0 to textLength.
    interactiveModifier = interactiveModifier
        .onGloballyPositioned { coordinates ->
            scope.register(
                InteractiveComponent(
                    interactiveId = interactiveId,
                    scrollIndex = scrollIndex,
                    coordinates = coordinates,
                    rawIntersectionRange = TextRange(0, textLength),
                    textMapping = textMapping,
                    textLayoutResult = textLayoutResult,
                    userData = userData,
                ),
            )
        }
        .paintSelection(scope, interactiveId)
    // On dispose, re-register the component without layout information.
    DisposableEffect(scope) {
        // Re-registering with null coordinates, an empty range and no layout keeps the component
        // known to the scope while marking it as not laid out, so cursor movement can scroll back
        // to it.
        onDispose {
            scope.register(
                InteractiveComponent(
                    interactiveId = interactiveId,
                    scrollIndex = scrollIndex,
                    coordinates = null,
                    rawIntersectionRange = TextRange.Zero,
                    textMapping = textMapping,
                    textLayoutResult = null,
                    userData = userData,
                ),
            )
        }
    }
    // The cursor line, when present, comes before the positioning and selection modifiers in the
    // chain.
    interactiveModifier
}
