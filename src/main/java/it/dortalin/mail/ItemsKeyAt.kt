/*
 * Maps a list index to the key of that item.
 */
package it.dortalin.mail

class ItemsKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * The key is recomputed on each call; nothing is cached.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
