package me.melvator.interactivetext

/**
 * Default input handler factory: provides a handler that ignores all input.
 */
internal object DefaultInputHandlerFactory : () -> (TextInputCommand) -> Unit {
    /**
     * Each call returns a new handler that does nothing.
     */
    override fun invoke(): (TextInputCommand) -> Unit = {}
}
