/*
 * Renders text with BasicText and attaches the interactive-text and annotation-click modifiers,
 * both of which read the latest text layout. The layout result is held in Compose state. The first
 * composition passes null, and each onTextLayout callback writes the new layout, which triggers
 * recomposition so the modifiers receive it. The String overload wraps its text in an
 * AnnotatedString and delegates to the AnnotatedString overload.
 */
package me.melvator.interactivetext

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle

@Composable
fun InteractiveText(
    interactiveId: Long,
    text: AnnotatedString,
    textMapping: TextMapping,
    style: TextStyle,
    modifier: Modifier = Modifier,
    inlineContent: Map<String, InlineTextContent> = emptyMap(),
    userData: UserData = UserData.empty,
    activeAnnotationTags: Set<String> = emptySet(),
    onAnnotationCLick: (Int, List<AnnotatedString.Range<String>>) -> Unit = { _, _ -> }

) {
    // Starts as null because no layout exists before the first measure, and remember keeps the
    // value across recompositions.
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Both modifiers receive the same layout snapshot, which stays null until BasicText first
    // reports a layout.
    val gestureModifier = modifier
        .interactiveText(
            interactiveId = interactiveId,
            textLayoutResult = textLayoutResult,
            textMapping = textMapping,
            textLength = text.length,
            userData = userData
        )
        .annotationClickDetector(
            textLayoutResult = textLayoutResult,
            activeTags = activeAnnotationTags,
            onClick = onAnnotationCLick
        )
    // Writing the callback's result into state is what feeds the modifiers above on the next
    // recomposition.
    BasicText(
        text = text,
        modifier = gestureModifier,
        onTextLayout = { textLayoutResult = it },
        style = style,
        inlineContent = inlineContent,
    )
}

@Composable
fun InteractiveText(
    interactiveId: Long,
    text: String,
    textMapping: TextMapping,
    style: TextStyle,
    modifier: Modifier = Modifier,
    userData: UserData = UserData.empty,
    activeAnnotationTags: Set<String> = emptySet(),
    onAnnotationCLick: (Int, List<AnnotatedString.Range<String>>) -> Unit = { _, _ -> }
) {
    // Wraps the string without annotations, so inlineContent is passed empty because no
    // placeholder annotation could reference it.
    InteractiveText(
        interactiveId = interactiveId,
        text = AnnotatedString(text),
        textMapping = textMapping,
        style = style,
        modifier = modifier,
        inlineContent = emptyMap(),
        userData = userData,
        activeAnnotationTags = activeAnnotationTags,
        onAnnotationCLick = onAnnotationCLick
    )
}
