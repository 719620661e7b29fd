// Stand-in for Jewel, which the registry does not serve: only what Autocomplete.kt uses.
package org.jetbrains.jewel.ui.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.MenuItemState

class MenuItemMetrics(val contentPadding: PaddingValues)

class MenuMetrics(
    val borderWidth: Dp,
    val cornerSize: Dp,
    val shadowSize: Dp,
    val contentPadding: PaddingValues,
    val itemMetrics: MenuItemMetrics,
)

/**
 * Item colours that follow the state: disabled text is grey, and a selected or focused row is
 * highlighted.
 */
class MenuItemColors(
    private val content: Color,
    private val contentDisabled: Color,
    private val background: Color,
    private val backgroundHighlighted: Color,
) {
    fun contentFor(state: MenuItemState): State<Color> =
        mutableStateOf(if (state.isEnabled) content else contentDisabled)

    fun backgroundFor(state: MenuItemState): State<Color> =
        mutableStateOf(if (state.isSelected || state.isFocused) backgroundHighlighted else background)
}

class MenuColors(val background: Color, val border: Color, val itemColors: MenuItemColors)

class MenuStyle(val colors: MenuColors, val metrics: MenuMetrics)

/**
 * This always gives the fixed style below, unlike Jewel, which reads the menu style from the
 * current theme.
 */
val JewelTheme.Companion.menuStyle: MenuStyle
    get() = defaultMenuStyle

private val defaultMenuStyle = MenuStyle(
    MenuColors(
        background = Color.White,
        border = Color(0xFFB0B0B0),
        itemColors = MenuItemColors(Color.Black, Color(0xFF808080), Color.Transparent, Color(0xFFCCE0FF)),
    ),
    MenuMetrics(1.dp, 6.dp, 8.dp, PaddingValues(4.dp), MenuItemMetrics(PaddingValues(horizontal = 8.dp, vertical = 3.dp))),
)
