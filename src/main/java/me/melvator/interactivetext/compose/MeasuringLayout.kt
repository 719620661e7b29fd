package me.melvator.interactivetext.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpSize

/**
 * Measures what [subcompose] composes, then composes [content] with that size and the incoming
 * constraints, and lays it out.
 */
@Composable
fun MeasuringLayout(
    subcompose: @Composable () -> Unit,
    content: @Composable (DpSize, Constraints) -> Unit,
) {
    SubcomposeLayout { constraints ->
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val measured = subcompose("measured", subcompose).map { it.measure(looseConstraints) }
        val size = DpSize(
            (measured.maxOfOrNull { it.width } ?: 0).toDp(),
            (measured.maxOfOrNull { it.height } ?: 0).toDp(),
        )
        val placeables = subcompose("content") { content(size, constraints) }.map { it.measure(looseConstraints) }
        layout(placeables.maxOfOrNull { it.width } ?: 0, placeables.maxOfOrNull { it.height } ?: 0) {
            placeables.forEach { it.place(0, 0) }
        }
    }
}
