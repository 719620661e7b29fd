package me.melvator.interactivetext

/**
 * Ensures that the cursor is scrolled into view.
 */
internal class CursorVisibilityEnsurer(
    private val navigation: ScrollableNavigation,
    private val scope: InteractiveScope,
) {
    /**
     * Delegates, so the ensurer can be passed and called as a plain function.
     */
    operator fun invoke() = ensureCursorIsVisible(navigation, scope)
}
