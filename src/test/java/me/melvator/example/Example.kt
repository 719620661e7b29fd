/*
 * A runnable example that shows a Swing window with a WYSIWYG editor. Its view is a `LazyColumn`
 * with one `InteractiveText` per source line, and `LineMapping` maps each text to its line's
 * source range. The editor state is a `MutableState` that the editor's callback replaces. The
 * toolbar upper-cases the word at the cursor through `ReplaceRange`, and `WordCompletion` offers
 * words from a fixed list that extend the letters before the cursor.
 */
package me.melvator.example

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.melvator.interactivetext.InteractiveText
import me.melvator.interactivetext.LocalScrollIndex
import me.melvator.interactivetext.ReplaceRange
import me.melvator.interactivetext.SelectionStyle
import me.melvator.interactivetext.TextInputCommand
import me.melvator.interactivetext.TextMapping
import me.melvator.wysiwyg.AutocompletePlugin
import me.melvator.wysiwyg.AutocompleteSuggestion
import me.melvator.wysiwyg.WysiwygEditor
import me.melvator.wysiwyg.WysiwygEditorState
import me.melvator.wysiwyg.rememberWysiwygEditorState
import javax.swing.JFrame
import javax.swing.SwingUtilities

val exampleSource = (listOf(
    "Hello world, this is an editable text.",
    "Click a word, type, or select with Shift.",
    "Read the manual to learn more.",
) + (4..30).map { "Line $it of the example." }).joinToString("\n")

fun main() = SwingUtilities.invokeLater {
    // Compose 1.8.2 opens its own windows only with the Skiko it was built with, whose Arm library
    // is not served; a ComposePanel drawing through Swing works with the Skiko used here.
    System.setProperty("compose.swing.render.on.graphics", "true")
    JFrame("WYSIWYG editor example").apply {
        defaultCloseOperation = JFrame.EXIT_ON_CLOSE
        contentPane.add(ComposePanel().apply {
            // Clicks on annotated text are printed with their source offset and annotations.
            setContent { Example { offset, annotations -> println("Clicked at $offset: $annotations") } }
        })
        setSize(800, 600)
        isVisible = true
    }
}

@Composable
fun Example(
    state: MutableState<WysiwygEditorState> = rememberWysiwygEditorState(exampleSource),
    onAnnotationClick: (Int, List<AnnotatedString.Range<String>>) -> Unit,
) {
    var editorState by state
    val listState = rememberLazyListState()
    // Set on every composition; `ScrollableNavigation` reads this plain field when the cursor must
    // reach an item that is off screen.
    editorState.interactiveScope.lazyListState = listState
    WysiwygEditor(
        editorState,
        Modifier.fillMaxSize(),
        SelectionStyle(Color(0x663399FF)),
        listOf(WordCompletion),
        { editorState = it },
    ) {
        view = {
            val lines = editorState.sourceText.split("\n")
            LazyColumn(state = listState) {
                // The item index serves as both `interactiveId` and scroll index, so ordering by
                // scroll index matches line order.
                itemsIndexed(lines) { index, line ->
                    val text = AnnotatedString.Builder(line).apply {
                        // Only the first "manual" in a line gets the "link" annotation, the tag
                        // that `activeAnnotationTags` lists.
                        val link = line.indexOf("manual")
                        if (link >= 0) addStringAnnotation("link", "manual", link, link + "manual".length)
                    }.toAnnotatedString()
                    CompositionLocalProvider(LocalScrollIndex provides index) {
                        // The mapping's start is the sum of the earlier lines' lengths plus one
                        // per newline; the first line has 38 characters, so line index 1 starts at
                        // 39.
                        InteractiveText(
                            interactiveId = index.toLong(),
                            text = text,
                            textMapping = LineMapping(lines.take(index).sumOf { it.length + 1 }, line.length),
                            style = TextStyle(fontSize = 16.sp),
                            modifier = Modifier.padding(4.dp),
                            activeAnnotationTags = setOf("link"),
                            onAnnotationCLick = onAnnotationClick,
                        )
                    }
                }
            }
        }
        toolbar = { handleInput ->
            BasicText(
                "UPPER",
                Modifier.background(Color(0xFF3366CC)).clickable {
                    // Without a source cursor the click does nothing.
                    val cursor = editorState.sourceCursor ?: return@clickable
                    val word = wordBefore(editorState.sourceText, cursor)
                    // The range spans the letters on both sides of the cursor. In "hello world"
                    // with the cursor at 2, the word before is "he", the end is 2 + 3 = 5, and the
                    // range is 0..5.
                    val end = cursor + editorState.sourceText.drop(cursor).takeWhile { it.isLetter() }.length
                    val range = TextRange(cursor - word.length, end)
                    // The cursor offset of `word.length` keeps the cursor at the same place inside
                    // the upper-cased word, at 2 in the example above.
                    handleInput(ReplaceRange(range, editorState.sourceText.substring(range.start, end).uppercase(), word.length))
                }.padding(6.dp),
                style = TextStyle(color = Color.White),
            )
        }
    }
}

// One source line: visual offsets 0..length are source offsets start..start+length.
private class LineMapping(private val start: Int, private val length: Int) : TextMapping {
    /**
     * The covered range ends at the line's length, the position just before its newline.
     */
    override val coveredSourceRange = TextRange(start, start + length)

    /**
     * A visual range past the line gives null, and `sourceSelection` then collapses at the source
     * cursor.
     */
    override fun toSource(visualTextRange: TextRange) =
        if (visualTextRange.max <= length) TextRange(start + visualTextRange.start, start + visualTextRange.end) else null

    override fun toVisual(sourceTextRange: TextRange) =
        if (sourceTextRange.min >= start && sourceTextRange.max <= start + length)
            /**
             * Shifts back by the line's start; with start 39, source 45 maps to visual 6.
             */
            TextRange(sourceTextRange.start - start, sourceTextRange.end - start)
        else null
}

/**
 * Only letters count here, so a digit ends the word, unlike `wordStartBefore`, which also takes
 * digits.
 */
private fun wordBefore(text: String, cursor: Int) = text.take(cursor).takeLastWhile { it.isLetter() }

// Completes the word before the cursor from a short word list.
private object WordCompletion : AutocompletePlugin {
    private val words = listOf("editor", "edit", "example", "selection", "suggestion")
    override val name = "Words"

    override fun generateSuggestions(editorState: WysiwygEditorState): List<AutocompleteSuggestion> {
        // A pending cursor request is preferred over the current source cursor.
        val cursor = editorState.sourceCursorRequest ?: editorState.sourceCursor ?: return emptyList()
        val prefix = wordBefore(editorState.sourceText, cursor)
        // Fewer than two letters give no suggestions, and an exact match is left out: "ed" offers
        // editor and edit, while "edit" offers only editor.
        if (prefix.length < 2) return emptyList()
        return words.filter { it.startsWith(prefix) && it != prefix }.map { word ->
            object : AutocompleteSuggestion {
                // The prefix is replaced by the whole word, and the null offset puts the cursor
                // after it: cursor 10 with prefix "ex" replaces 8..10 with "example" and leaves
                // the cursor at 15.
                override fun onClick(handleInput: (TextInputCommand) -> Unit) =
                    handleInput(ReplaceRange(TextRange(cursor - prefix.length, cursor), word, null))

                @Composable
                override fun render(rowScope: RowScope) = BasicText(word)
            }
        }
    }
}
