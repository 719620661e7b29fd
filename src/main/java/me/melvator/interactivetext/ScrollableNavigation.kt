package me.melvator.interactivetext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A request to scroll the component into view.
 */
class ScrollToComponent(val component: InteractiveComponent)

/**
 * Scrolls the scope's LazyColumn, when the caller has handed in its state, until the requested
 * item is in view.
 */
class ScrollableNavigation(
    private val coroutineScope: CoroutineScope,
    private val scope: InteractiveScope,
) {
    fun requestScroll(request: ScrollToComponent) = scrollToItem(request.component.scrollIndex)

    internal fun scrollToItem(index: Int) {
        // Nothing happens until the caller hands in a LazyListState.
        val listState = scope.lazyListState ?: return
        // Read before launching, so the decision uses the layout at the time of the request.
        val visible = listState.layoutInfo.visibleItemsInfo.map { it.index }
        // Indexes outside the list are ignored.
        if (index !in 0 until listState.layoutInfo.totalItemsCount) return
        coroutineScope.launch {
            // An item below the view comes in at the bottom, so that the item the cursor leaves
            // stays in view.
            when {
                // An item already in view is not scrolled to.
                visible.isEmpty() || index < visible.first() -> listState.scrollToItem(index)
                // e.g. with 3..7 visible (5 items), index 9 scrolls to 5, which makes 9 the last
                // visible item.
                index > visible.last() -> listState.scrollToItem(maxOf(0, index - visible.size + 1))
            }
        }
    }
}

/**
 * Scrolls to the component under the cursor when it is not laid out.
 */
fun ensureCursorIsVisible(navigation: ScrollableNavigation, scope: InteractiveScope) {
    val component = scope.componentUnderCursor ?: return
    if (!component.isLaidOut) {
        navigation.requestScroll(ScrollToComponent(component))
    }
}
