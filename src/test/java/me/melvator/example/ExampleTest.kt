/*
 * Drives the example editor through Compose UI input (mouse clicks, drags and key presses) and
 * checks the editor state that results. Each test starts from the content set in setUp and reads
 * the current WysiwygEditorState through the state holder. Its interactive scope gives the cursor,
 * the selection and the laid-out line components, while sourceText, sourceCursor and
 * sourceSelection give the underlying source. Line components are looked up with their line index
 * as id, and screen positions come from each component's text layout, so clicks land on a chosen
 * character. Every input helper waits for idle before returning, so assertions see the updated
 * state.
 */
package me.melvator.example

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.KeyInjectionScope
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp
import me.melvator.interactivetext.CursorPosition
import me.melvator.interactivetext.Selection
import me.melvator.wysiwyg.WysiwygEditorState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class ExampleTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * JUnit builds a new instance for each test, so every test starts from exampleSource with no
     * history; the cursor test later replaces this value with a new state.
     */
    private val state = mutableStateOf(WysiwygEditorState(exampleSource))
    /**
     * Each annotation click reported by Example adds its offset and the ranges under it; the
     * annotation test expects exactly one entry.
     */
    private val annotationClicks = mutableListOf<Pair<Int, List<AnnotatedString.Range<String>>>>()
    /**
     * The unedited lines, used both to find each line's node by its full text and to compute
     * expected source offsets.
     */
    private val lines = exampleSource.split("\n")
    /**
     * These are getters rather than stored values, so they always read the state currently held,
     * including one set during a test.
     */
    private val scope get() = state.value.interactiveScope
    private val text get() = state.value.sourceText

    @Before
    fun setUp() {
        rule.setContent {
            // The editor is confined to 500 by 200 dp; the scrolling test depends on which lines
            // fit in this viewport.
            Box(Modifier.size(500.dp, 200.dp)) { Example(state) { offset, ranges -> annotationClicks += offset to ranges } }
        }
    }

    // The position of the cursor at [offset] of a line, in that line's node.
    private fun position(line: Int, offset: Int): Offset =
        scope.getComponent(line.toLong()).textLayoutResult!!.getCursorRect(offset).center

    // Clicks apart in time, so that two of them never make a double click.
    private fun clickAt(line: Int, offset: Int, double: Boolean = false) {
        rule.mainClock.advanceTimeBy(1000)
        // The node is found by the line's exact text, so this only works on a line whose text is
        // still unedited and matches one node; the offset is then turned into a position inside
        // that node.
        rule.onNodeWithText(lines[line]).performMouseInput {
            if (double) doubleClick(position(line, offset)) else click(position(line, offset))
        }
        // Lets the editor process the click before callers assert on the scope.
        rule.waitForIdle()
    }

    private fun keys(block: KeyInjectionScope.() -> Unit) {
        rule.onRoot().performKeyInput(block)
        rule.waitForIdle()
    }

    @Test
    fun clickPlacesTheCursorAndDrawsIt() {
        val cursorRect = scope.getComponent(2).textLayoutResult!!.getCursorRect(5)
        val pixel = { rule.onNodeWithText(lines[2]).captureToImage().toPixelMap()[cursorRect.center.x.toInt(), cursorRect.bottom.toInt() - 2] }
        // Before any click, no cursor is painted there.
        assertTrue(pixel().alpha < 0.5f)
        clickAt(2, 5)
        assertEquals(CursorPosition(2, 5), scope.cursorPosition)
        assertEquals(lines[0].length + lines[1].length + 2 + 5, state.value.sourceCursor)
        // Now the pixel is opaque with little red, so a dark cursor is drawn.
        assertTrue(pixel().alpha > 0.9f && pixel().red < 0.2f)
        // A new state's requested cursor is shown once its scope is placed.
        state.value = WysiwygEditorState(exampleSource, sourceCursorRequest = lines[0].length + 4)
        rule.waitForIdle()
        assertEquals(CursorPosition(1, 3), scope.cursorPosition)
    }

    @Test
    fun doubleClickDragAndEscapeSelect() {
        clickAt(0, 8, double = true)
        // In "Hello world, ..." offset 8 lies inside "world", which spans 6 to 11, so the double
        // click selects that word.
        assertEquals(Selection(CursorPosition(0, 6), CursorPosition(0, 11)), scope.selection)
        // Row 1 above offset 8 is covered by a partly opaque, bluish selection highlight.
        val painted = rule.onNodeWithText(lines[0]).captureToImage().toPixelMap()[position(0, 8).x.toInt(), 1]
        assertTrue(painted.alpha > 0.2f && painted.blue > painted.red)
        rule.onNodeWithText(lines[0]).performMouseInput {
            moveTo(position(0, 2))
            press()
            moveTo(position(0, 2) + Offset(0f, 40f))
            moveTo(position(0, 2) + Offset(10f, 30f))
            release()
        }
        rule.waitForIdle()
        assertEquals(CursorPosition(0, 2), scope.selection.start)
        assertEquals(1L, scope.selection.end!!.componentId)
        // The source selection starts at 2 and ends past the first line and its break by the end's
        // visual offset, so visual and source offsets agree in these lines.
        assertEquals(TextRange(2, lines[0].length + 1 + scope.selection.end!!.visualOffset), state.value.sourceSelection)
        keys { pressKey(Key.Escape) }
        assertEquals(Selection.empty, scope.selection)
    }

    @Test
    fun arrowKeysMoveAndShiftSelects() {
        clickAt(0, 6)
        val move = { expected: CursorPosition, block: KeyInjectionScope.() -> Unit ->
            keys(block)
            assertEquals(expected, scope.cursorPosition)
        }
        // From offset 6, the start of "world", Right and Left step one letter; with Ctrl they jump
        // to the word end 11 and back to 6.
        move(CursorPosition(0, 7)) { pressKey(Key.DirectionRight) }
        move(CursorPosition(0, 6)) { pressKey(Key.DirectionLeft) }
        move(CursorPosition(0, 11)) { withKeyDown(Key.CtrlLeft) { pressKey(Key.DirectionRight) } }
        move(CursorPosition(0, 6)) { withKeyDown(Key.CtrlLeft) { pressKey(Key.DirectionLeft) } }
        move(CursorPosition(1, 6)) { pressKey(Key.DirectionDown) }
        move(CursorPosition(0, 6)) { pressKey(Key.DirectionUp) }
        clickAt(0, lines[0].length)
        keys { withKeyDown(Key.ShiftLeft) { pressKey(Key.DirectionRight); pressKey(Key.DirectionRight) } }
        assertEquals(Selection(CursorPosition(0, lines[0].length), CursorPosition(1, 1)), scope.selection)
        // Right without Shift drops the selection.
        keys { pressKey(Key.DirectionRight) }
        assertEquals(Selection.empty, scope.selection)
    }

    @Test
    fun movingIntoALineOutOfViewScrollsToIt() {
        rule.onNode(hasScrollAction()).performScrollToIndex(5)
        rule.waitForIdle()
        clickAt(5, 0)
        keys { pressKey(Key.DirectionUp) }
        assertEquals(4, scope.lazyListState!!.firstVisibleItemIndex)
        val last = scope.lazyListState!!.layoutInfo.visibleItemsInfo.last().index
        // Starting one line above the last visible one, four Down presses end beyond the previous
        // last visible line, so the source needs that many lines and the cursor must have been
        // scrolled into view.
        clickAt(last - 1, 0)
        repeat(4) { keys { pressKey(Key.DirectionDown) } }
        assertTrue(scope.cursorPosition!!.componentId > last)
        assertTrue(scope.isCursorVisible)
    }

    @Test
    fun clickOnATaggedAnnotationIsReported() {
        val manual = lines[2].indexOf("manual")
        // The pointer first moves onto the word, in its own input pass that is allowed to settle,
        // before the click is sent.
        rule.onNodeWithText(lines[2]).performMouseInput { moveTo(position(2, manual)); moveTo(position(2, manual + 1)) }
        rule.waitForIdle()
        rule.onNodeWithText(lines[2]).performMouseInput { click(position(2, manual + 1)) }
        rule.waitForIdle()
        // single() fails unless exactly one click was reported; its offset must fall within the
        // six letters of "manual".
        val (offset, ranges) = annotationClicks.single()
        assertTrue(offset in manual..manual + 6)
        // The one range is the "link" annotation whose item is "manual", covering exactly the
        // word.
        assertEquals(AnnotatedString.Range("manual", manual, manual + 6, "link"), ranges.single())
    }

    /**
     * Compares one line of the current source, and the cursor as an offset in the whole source.
     */
    private fun assertSource(expectedLine: String, expectedCursor: Int, line: Int = 0) {
        assertEquals(expectedLine, text.lines()[line])
        assertEquals(expectedCursor, state.value.sourceCursor)
    }

    @Test
    fun typingAndDeletingEditTheSource() {
        clickAt(0, 5)
        // Typing after "Hello" inserts at offset 5 and moves the cursor to 6.
        keys { pressKey(Key.X) }
        assertSource("Hellox world, this is an editable text.", 6)
        // Enter splits the line at 6; the cursor, now 7, is after the inserted line break.
        keys { pressKey(Key.Enter) }
        assertEquals(listOf("Hellox", " world, this is an editable text."), text.lines().take(2))
        assertEquals(7, state.value.sourceCursor)
        // Backspace removes the break, Delete removes the following space and Ctrl+Delete removes
        // the next word "world", leaving the cursor at 6 each time.
        keys { pressKey(Key.Backspace) }
        assertSource("Hellox world, this is an editable text.", 6)
        keys { pressKey(Key.Delete) }
        assertSource("Helloxworld, this is an editable text.", 6)
        keys { withKeyDown(Key.CtrlLeft) { pressKey(Key.Delete) } }
        assertSource("Hellox, this is an editable text.", 6)
        // Ctrl+Backspace removes "Hellox" back to the start of the source.
        keys { withKeyDown(Key.CtrlLeft) { pressKey(Key.Backspace) } }
        assertSource(", this is an editable text.", 0)
        // Keys pressed together are typed in their order.
        keys { keyDown(Key.A); keyDown(Key.B); keyUp(Key.A); keyUp(Key.B) }
        assertSource("ab, this is an editable text.", 2)
    }

    @Test
    fun cutCopyAndPasteGoThroughTheClipboard() {
        clickAt(0, 8, double = true)
        keys { withKeyDown(Key.CtrlLeft) { pressKey(Key.C) } }
        clickAt(1, 0)
        keys { withKeyDown(Key.CtrlLeft) { pressKey(Key.V) } }
        assertEquals("worldClick a word, type, or select with Shift.", text.lines()[1])
        clickAt(2, 1, double = true)
        keys { withKeyDown(Key.CtrlLeft) { pressKey(Key.X) } }
        val lineStart = text.indexOf(" the manual")
        assertSource(" the manual to learn more.", lineStart, line = 2)
        keys { withKeyDown(Key.CtrlLeft) { pressKey(Key.V) } }
        assertSource(lines[2], lineStart + 4, line = 2)
    }

    @Test
    fun undoAndRedo() {
        clickAt(0, 5)
        keys { pressKey(Key.X) }
        keys { pressKey(Key.Y) }
        // Each typed key is its own undo step: one Ctrl+Z removes only the y.
        keys { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
        assertSource("Hellox world, this is an editable text.", 6)
        keys { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
        // The second undo reaches the original text; the third changes nothing, because the
        // history is at its start.
        keys { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
        assertSource(lines[0], 5)
        keys { withKeyDown(Key.CtrlLeft) { pressKey(Key.Y) } }
        assertSource("Hellox world, this is an editable text.", 6)
        // Ctrl+Shift+Z redoes like Ctrl+Y; a further Ctrl+Y at the newest state changes nothing.
        keys { withKeyDown(Key.CtrlLeft) { withKeyDown(Key.ShiftLeft) { pressKey(Key.Z) } } }
        assertSource("Helloxy world, this is an editable text.", 7)
        keys { withKeyDown(Key.CtrlLeft) { pressKey(Key.Y) } }
        assertSource("Helloxy world, this is an editable text.", 7)
    }

    @Test
    fun toolbarStandsAtTheCursorAndSendsItsCommand() {
        clickAt(1, 8)
        val cursor = scope.getComponent(1).let { it.coordinates!!.localToRoot(it.textLayoutResult!!.getCursorRect(8).topCenter) }
        val toolbar = rule.onNodeWithText("UPPER").fetchSemanticsNode().boundsInRoot
        // The toolbar sits above the cursor: its bottom-left corner is at the cursor top, within 1
        // px.
        assertEquals(cursor.y, toolbar.bottom, 1f)
        assertEquals(cursor.x, toolbar.left, 1f)
        rule.onNodeWithText("UPPER").performClick()
        rule.waitForIdle()
        // UPPER turns the word at the cursor into capitals without moving the cursor.
        assertEquals("Click a WORD, type, or select with Shift.", text.lines()[1])
        assertEquals(lines[0].length + 1 + 8, state.value.sourceCursor)
    }

    @Test
    fun autocompleteListsSuggestionsAndAppliesTheHighlightedOne() {
        clickAt(0, lines[0].length)
        keys { pressKey(Key.E) }
        keys { pressKey(Key.X) }
        rule.onNodeWithText("Words").assertExists()
        rule.onNodeWithText("example").assertExists()
        // Escape closes it; typing again after a Backspace, giving "ed", reopens it.
        keys { pressKey(Key.Escape) }
        rule.onNodeWithText("Words").assertDoesNotExist()
        keys { pressKey(Key.Backspace) }
        keys { pressKey(Key.D) }
        // The popup opens below the cursor's bottom after the two typed letters.
        val popup = rule.onNodeWithText("editor").fetchSemanticsNode().boundsInRoot
        val cursor = scope.getComponent(0).let { it.coordinates!!.localToRoot(it.textLayoutResult!!.getCursorRect(lines[0].length + 2).bottomLeft) }
        assertTrue(popup.top > cursor.y)
        // Down moves the highlight to "edit" and Enter applies it, completing "ed" in place and
        // leaving the cursor after it.
        keys { pressKey(Key.DirectionDown) }
        keys { pressKey(Key.Enter) }
        assertSource(lines[0] + "edit", lines[0].length + 4)
        keys { pressKey(Key.O) }
        // Clicking an entry applies it too: "edito" becomes "editor".
        rule.onNodeWithText("editor").performClick()
        rule.waitForIdle()
        assertSource(lines[0] + "editor", lines[0].length + 6)
    }
}
