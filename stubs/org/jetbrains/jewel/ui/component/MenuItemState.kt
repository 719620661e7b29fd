// Stand-in for Jewel, which the registry does not serve: only what Autocomplete.kt uses.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/**
 * The state of a menu item: selected, enabled, and focused (the highlighted row).
 */
data class MenuItemState(val isSelected: Boolean, val isEnabled: Boolean, val isFocused: Boolean) {
    companion object {
        fun of(selected: Boolean, enabled: Boolean, focused: Boolean = false) = MenuItemState(selected, enabled, focused)
    }
}

@Composable
fun Text(text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    BasicText(text, modifier, style = TextStyle(color = color))
}
