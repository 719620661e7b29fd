// Stand-in for Jewel, which the registry does not serve: only what Autocomplete.kt uses.
package org.jetbrains.jewel.foundation.theme

/**
 * The theme that the menu style is read from.
 */
class JewelTheme {
    companion object
}
