/*
 * Forwards each layout coordinates value it receives, unchanged, to the scope's place method.
 */
package me.melvator.interactivetext

import androidx.compose.ui.layout.LayoutCoordinates

internal class InteractiveScopePlacement(
    private val scope: InteractiveScope,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(layoutCoordinates: LayoutCoordinates) {
        scope.place(layoutCoordinates)
    }
}
