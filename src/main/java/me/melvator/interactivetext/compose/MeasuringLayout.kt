package me.melvator.interactivetext.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpSize

/**
 * Measures what [subcompose] composes, then composes [content] with that size and the incoming
 * constraints, and lays it out. The measured copy is never placed, and hidden from semantics.
 */
@Composable
fun MeasuringLayout(
    subcompose: @Composable () -> Unit,
    content: @Composable (DpSize, Constraints) -> Unit,
) {
    // Subcomposition lets the content depend on a size measured in the same pass.
    SubcomposeLayout { constraints ->
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        // Minimums are dropped so the size is the content's own, not stretched; the separate slot
        // ids keep the two compositions apart.
        val measured = subcompose("measured") { Box(Modifier.clearAndSetSemantics {}) { subcompose() } }.map { it.measure(looseConstraints) }
        val size = DpSize(
            (measured.maxOfOrNull { it.width } ?: 0).toDp(),
            (measured.maxOfOrNull { it.height } ?: 0).toDp(),
        )
        // The content receives the incoming constraints as a value, but is measured loose as well.
        val placeables = subcompose("content") { content(size, constraints) }.map { it.measure(looseConstraints) }
        // Sized to the largest child in each dimension; with no children, 0 by 0.
        layout(placeables.maxOfOrNull { it.width } ?: 0, placeables.maxOfOrNull { it.height } ?: 0) {
            // All children are stacked at the origin.
            placeables.forEach { it.place(0, 0) }
        }
    }
}
