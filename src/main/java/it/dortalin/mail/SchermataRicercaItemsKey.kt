/*
 * Turns a per-message key function into an index-based lambda that reads the message at that
 * position in items.
 */
package it.dortalin.mail

class SchermataRicercaItemsKey(
    private val key: (Messaggio) -> Any,
    private val items: List<Messaggio>
) : (Any?) -> Any {
    override fun invoke(index: Any?): Any {
        // A non-Number index fails the cast.
        return invoke((index as Number).toInt())
    }

    operator fun invoke(
        index: Int
    ): Any {
        return key(items[index])
    }
}
