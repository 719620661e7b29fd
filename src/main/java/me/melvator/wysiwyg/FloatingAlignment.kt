/*
 * Selects which edge of a floating toolbar is placed at its offset.
 */
package me.melvator.wysiwyg

enum class FloatingAlignment { TOP, BOTTOM }
