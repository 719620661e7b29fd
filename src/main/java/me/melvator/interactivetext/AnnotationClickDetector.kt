/*
 * Makes laid-out annotated text respond to hovering and tapping over tagged string annotations.
 * Each pointer Move maps the pointer position to a character offset, collects that character's
 * annotations whose tag is in activeTags and stores them in remembered state. While that list is
 * non-empty, a tap detector and a hover icon are attached. A tap reports its own offset with the
 * stored list.
 */
package me.melvator.interactivetext

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

/**
 * A null textLayoutResult yields a plain Modifier, so nothing reacts before the text has a layout.
 */
fun Modifier.annotationClickDetector(
    textLayoutResult: TextLayoutResult?,
    activeTags: Set<String>,
    activePointerIcon: PointerIcon = PointerIcon.Hand,
    onClick: (clickOffset: Int, annotations: List<AnnotatedString.Range<String>>) -> Unit
) = textLayoutResult?.let { nonNullTextLayoutResult ->
    composed {
        // Kept in state so that a change recomposes and adds or removes the tap and icon
        // modifiers.
        var activeAnnotations: List<AnnotatedString.Range<String>> by remember { mutableStateOf(emptyList()) }

        Modifier.onPointerEvent(eventType = PointerEventType.Move) {
            // Holding Alt suppresses annotation hovering.
            if (it.keyboardModifiers.isAltPressed) {
                activeAnnotations = emptyList()
            } else {
                activeAnnotations = it.changes.flatMap { pointerInputChange ->
                    val offset =
                        nonNullTextLayoutResult.getOffsetForPosition(pointerInputChange.position)
                    // The range from offset to offset + 1 picks annotations covering the one
                    // character under the pointer, e.g. offset 5 queries 5 until 6.
                    nonNullTextLayoutResult.layoutInput.text.getStringAnnotations(
                        start = offset,
                        end = offset + 1
                    )
                }.filter { r -> r.tag in activeTags }
            }
        }.then(
            if (activeAnnotations.isNotEmpty()) {
                // Keyed on onClick, so a new callback restarts the gesture detector.
                Modifier.pointerInput(key1 = onClick) {
                    // The offset comes from the tap position, but the annotations passed are the
                    // ones stored by the latest Move event.
                    detectTapGestures(onTap = { pos ->
                        val offset = nonNullTextLayoutResult.getOffsetForPosition(pos)
                        onClick(
                            offset,
                            activeAnnotations
                        )
                    })
                }.pointerHoverIcon(activePointerIcon)
            } else {
                // With no matching annotation, taps are not consumed here and the default icon
                // stays.
                Modifier
            }
        )
    }
} ?: Modifier
