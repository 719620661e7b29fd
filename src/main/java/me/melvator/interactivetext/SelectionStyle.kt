package me.melvator.interactivetext

import androidx.compose.ui.graphics.Color

/**
 * How selected text is painted.
 */
data class SelectionStyle(val color: Color)
