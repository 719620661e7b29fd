/*
 * Adapts the scope's textLineComparison into a two-argument comparator function over interactive
 * components.
 */
package me.melvator.interactivetext

internal class ComponentLineOrder(private val scope: InteractiveScope) : (InteractiveComponent, InteractiveComponent)->Int {
    override fun invoke(first: InteractiveComponent, second: InteractiveComponent): Int {
        return scope.textLineComparison(first, second)
    }
}
