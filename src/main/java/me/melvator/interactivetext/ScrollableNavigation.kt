package me.melvator.interactivetext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A request to scroll the component into view.
 */
class ScrollToComponent(val component: InteractiveComponent)

/**
 * Scrolls the scope's LazyColumn, when the caller has handed in its state, to the requested items.
 */
class ScrollableNavigation(
    private val coroutineScope: CoroutineScope,
    private val scope: InteractiveScope,
) {
    fun requestScroll(request: ScrollToComponent) {
        val listState = scope.lazyListState ?: return
        coroutineScope.launch { listState.scrollToItem(request.component.scrollIndex) }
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
