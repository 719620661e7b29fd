/*
 * Sends text input to the handler only while the cursor is visible; otherwise the command is
 * dropped and a scroll to the component under the cursor is requested.
 */
package me.melvator.interactivetext

internal class TextInputRouter(
    private val scope: InteractiveScope,
    private val onInput: (TextInputCommand) -> Unit,
    private val navigation: ScrollableNavigation,
) : (TextInputCommand) -> Unit {
    override fun invoke(textInputCommand: TextInputCommand) {
        if (scope.isCursorVisible) {
            // Route to the component.
            onInput(textInputCommand)
        } else {
            // Scroll to the component under the cursor.
            val componentUnderCursor = scope.componentUnderCursor
            // With no component under the cursor, the command is dropped and no scroll is
            // requested.
            if (componentUnderCursor != null) {
                navigation.requestScroll(ScrollToComponent(componentUnderCursor))
            }
        }
    }
}
