package me.melvator.interactivetext

/**
 * Default interactive scope factory: always provides `null`.
 */
internal object NoInteractiveScope : () -> InteractiveScope? {
    /**
     * A null scope turns off interactive behavior for texts.
     */
    override fun invoke(): InteractiveScope? = null
}
