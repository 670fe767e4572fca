/*
 * Turns a per-message content-type function into an index-based lambda that reads the message at
 * that position in items.
 */
package it.dortalin.mail

class SchermataRicercaItemsContentType(
    private val contentType: (Messaggio) -> Any?,
    private val items: List<Messaggio>
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        // A non-Number index fails the cast, and 2L becomes 2.
        return invoke((index as Number).toInt())
    }

    operator fun invoke(
        index: Int
    ): Any? {
        return contentType(items[index])
    }
}
