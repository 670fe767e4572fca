/*
 * Maps a list index to the content type of that item.
 */
package it.dortalin.mail

class TipoElemento(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
