package it.dortalin.mail

// Default content type for lazy list items: none.
object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every row shares the same null content type.
     */
    override fun invoke(item: Any?) = null
}
