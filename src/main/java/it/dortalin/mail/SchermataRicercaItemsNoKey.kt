/*
 * A lambda that returns null for any item, whatever its value.
 */
package it.dortalin.mail

object SchermataRicercaItemsNoKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
