/*
 * Draws toolbar content at an offset, kept inside the available area. toolbarContent is passed to
 * MeasuringLayout's subcompose, its size arrives as toolbarSize, and it is drawn again inside the
 * offset Box.
 */
package me.melvator.wysiwyg

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import me.melvator.interactivetext.compose.MeasuringLayout
import kotlin.math.roundToInt

@Composable
public fun FloatingToolbar(
    offset: Offset,
    alignment: FloatingAlignment = FloatingAlignment.BOTTOM,
    toolbarContent: @Composable () -> Unit,
) {
  MeasuringLayout(
      subcompose = { toolbarContent() },
      content = { toolbarSize: DpSize, constraints: Constraints ->
        Box(
            modifier =
                Modifier.offset {
                  // Largest top-left corner that keeps the toolbar inside the constraints, e.g. a
                  // 400 px width and a 100 px toolbar allow x up to 300.
                  val maxPosition = Offset(
                      constraints.maxWidth - toolbarSize.width.toPx(),
                      constraints.maxHeight - toolbarSize.height.toPx(),
                  )
                  val toolbarPosition = when (alignment) {
                    // BOTTOM puts the toolbar's bottom edge at offset, so it sits above that
                    // point, while TOP puts it below.
                    FloatingAlignment.BOTTOM -> offset - Offset(0f, toolbarSize.height.toPx())
                    FloatingAlignment.TOP -> offset
                  }
                  // Ensure the toolbar is shown in visible area
                  val clamped =
                      Offset(
                          toolbarPosition.x.coerceIn(0f, maxPosition.x),
                          toolbarPosition.y.coerceIn(0f, maxPosition.y),
                      )
                  // The position is rounded to whole pixels, e.g. (12.6, -5) clamps to (12.6, 0),
                  // then becomes (13, 0).
                  IntOffset(clamped.x.roundToInt(), clamped.y.roundToInt())
                }) {
              toolbarContent()
            }
      },
  )
}
