/*
 * Adapts a per-item key function into a key lookup by list index.
 */
package it.dortalin.mail

class ChiaveElemento(
    private val key: ((item: Any) -> Any),
    private val items: List<Any>
) : ((Int) -> Any) {
    override fun invoke(i: Int) = key(items[i])
}
