/*
 * Maps a list index to its item's content type.
 */
package it.dortalin.mail

class ItemsContentTypeAt<T> (
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * An index outside items throws from the list lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
