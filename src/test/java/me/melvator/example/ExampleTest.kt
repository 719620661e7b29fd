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
    private val state = mutableStateOf(WysiwygEditorState(exampleSource))
    private val annotationClicks = mutableListOf<Pair<Int, List<AnnotatedString.Range<String>>>>()
    private val lines = exampleSource.split("\n")
    private val scope get() = state.value.interactiveScope
    private val text get() = state.value.sourceText

    @Before
    fun setUp() {
        rule.setContent {
            Box(Modifier.size(500.dp, 200.dp)) { Example(state) { offset, ranges -> annotationClicks += offset to ranges } }
        }
    }

    // The position of the cursor at [offset] of a line, in that line's node.
    private fun position(line: Int, offset: Int): Offset =
        scope.getComponent(line.toLong()).textLayoutResult!!.getCursorRect(offset).center

    private fun clickAt(line: Int, offset: Int) {
        rule.onNodeWithText(lines[line]).performMouseInput { click(position(line, offset)) }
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
        assertTrue(pixel().alpha < 0.5f)
        clickAt(2, 5)
        assertEquals(CursorPosition(2, 5), scope.cursorPosition)
        assertEquals(lines[0].length + lines[1].length + 2 + 5, state.value.sourceCursor)
        assertTrue(pixel().alpha > 0.9f && pixel().red < 0.2f)
    }

    @Test
    fun doubleClickDragAndEscapeSelect() {
        rule.onNodeWithText(lines[0]).performMouseInput { doubleClick(position(0, 8)) }
        rule.waitForIdle()
        assertEquals(Selection(CursorPosition(0, 6), CursorPosition(0, 11)), scope.selection)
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
        move(CursorPosition(0, 7)) { pressKey(Key.DirectionRight) }
        move(CursorPosition(0, 6)) { pressKey(Key.DirectionLeft) }
        move(CursorPosition(0, 11)) { withKeyDown(Key.CtrlLeft) { pressKey(Key.DirectionRight) } }
        move(CursorPosition(0, 6)) { withKeyDown(Key.CtrlLeft) { pressKey(Key.DirectionLeft) } }
        move(CursorPosition(1, 6)) { pressKey(Key.DirectionDown) }
        move(CursorPosition(0, 6)) { pressKey(Key.DirectionUp) }
        clickAt(0, lines[0].length)
        keys { withKeyDown(Key.ShiftLeft) { pressKey(Key.DirectionRight); pressKey(Key.DirectionRight) } }
        assertEquals(Selection(CursorPosition(0, lines[0].length), CursorPosition(1, 1)), scope.selection)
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
    }

    @Test
    fun clickOnATaggedAnnotationIsReported() {
        val manual = lines[2].indexOf("manual")
        rule.onNodeWithText(lines[2]).performMouseInput { moveTo(position(2, manual)); moveTo(position(2, manual + 1)) }
        rule.waitForIdle()
        rule.onNodeWithText(lines[2]).performMouseInput { click(position(2, manual + 1)) }
        rule.waitForIdle()
        val (offset, ranges) = annotationClicks.single()
        assertTrue(offset in manual..manual + 6)
        assertEquals(AnnotatedString.Range("manual", manual, manual + 6, "link"), ranges.single())
    }
}
