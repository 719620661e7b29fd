package me.melvator.interactivetext

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.abs
import kotlin.math.min

/**
 * Joins the interactive texts of one container into one document: their components, the cursor and
 * the selection.
 */
class InteractiveScope {
    /**
     * The container attaches it and hands it to its pointer handling.
     */
    val focusRequester = FocusRequester()
    /**
     * Held in state, so composables that read the selection or the cursor recompose when it
     * changes.
     */
    var selection by mutableStateOf(Selection.empty)
    var cursorPosition by mutableStateOf<CursorPosition?>(null)

    // The state of the caller's LazyColumn that holds the texts, scrolled to reach a component.
    var lazyListState: LazyListState? = null

    // Held in state so that what waits for the placement runs again once it is placed.
    internal var containerCoordinates by mutableStateOf<LayoutCoordinates?>(null)
        /**
         * Set only through place.
         */
        private set
    /**
     * Keyed by id: registering an id again replaces its entry but keeps its first insertion
     * position.
     */
    private val componentsById = LinkedHashMap<Long, InteractiveComponent>()
    /**
     * Insertion order, not document order; where order matters, callers sort with
     * ComponentLineOrder.
     */
    internal val components: Collection<InteractiveComponent> get() = componentsById.values

    fun register(component: InteractiveComponent) {
        componentsById[component.interactiveId] = component
    }

    /**
     * Throws NoSuchElementException for an unknown id; findComponent returns null instead.
     */
    fun getComponent(id: Long): InteractiveComponent = componentsById.getValue(id)

    internal fun findComponent(id: Long): InteractiveComponent? = componentsById[id]

    fun place(containerCoordinates: LayoutCoordinates) {
        this.containerCoordinates = containerCoordinates
    }

    /**
     * False until a container is attached and at least one component is registered.
     */
    val isPlaced: Boolean
        get() = containerCoordinates?.isAttached == true && componentsById.isNotEmpty()

    val componentUnderCursor: InteractiveComponent?
        get() = cursorPosition?.let { findComponent(it.componentId) }

    val isCursorVisible: Boolean
        get() = componentUnderCursor?.isLaidOut == true

    /**
     * The component whose source range holds [sourceOffset], laid out and tightest first, else the
     * one whose source range is nearest to it.
     */
    fun componentAtSource(sourceOffset: Int): InteractiveComponent {
        // Components whose mapping covers no source range are never picked; with none mapped at
        // all, minBy throws.
        val mapped = components.mapNotNull { c -> c.textMapping.coveredSourceRange?.let { c to it } }
        // Both ends are inclusive; laid-out components win, then the shorter range. e.g. with
        // ranges 0..40 and 10..20, offset 15 picks 10..20.
        return (mapped.filter { (_, range) -> sourceOffset in range.min..range.max }
            .minWithOrNull(compareBy({ !it.first.isLaidOut }, { it.second.length }))
            ?: mapped.minBy { (_, range) -> min(abs(range.min - sourceOffset), abs(range.max - sourceOffset)) })
            .first
    }

    // The component's bounds in the container, or null while it is not laid out.
    internal fun boundsOf(component: InteractiveComponent): Rect? {
        // Null both when the container is not attached and when the component is not laid out.
        val container = containerCoordinates?.takeIf { it.isAttached } ?: return null
        // clipBounds is false, so these are the full bounds even where the text is clipped.
        return if (component.isLaidOut) container.localBoundingBoxOf(component.coordinates!!, false) else null
    }

    /**
     * Document order: top to bottom, then left to right for components on one line; components
     * that are not laid out go by their scroll index.
     */
    fun textLineComparison(first: InteractiveComponent, second: InteractiveComponent): Int {
        val a = boundsOf(first)
        val b = boundsOf(second)
        return when {
            // If either component is not laid out, both go by scroll index.
            a == null || b == null -> first.scrollIndex.compareTo(second.scrollIndex)
            // Overlapping vertical spans count as one line and go by left edge; e.g. 0..20 against
            // 20..40 gives -1, while 0..20 against 10..30 compares lefts.
            a.bottom <= b.top -> -1
            b.bottom <= a.top -> 1
            else -> a.left.compareTo(b.left)
        }
    }
}

val LocalInteractiveScope = compositionLocalOf(defaultFactory = NoInteractiveScope)

// The index of the caller's LazyColumn item that holds the text.
val LocalScrollIndex = compositionLocalOf { 0 }
