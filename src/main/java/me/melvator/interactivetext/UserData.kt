package me.melvator.interactivetext

/**
 * Custom data that a caller keeps with a component.
 */
data class UserData(val values: Map<String, Any?> = emptyMap()) {
    companion object {
        /**
         * Shared by components that carry no caller data.
         */
        val empty = UserData()
    }
}
