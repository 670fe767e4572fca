/*
 * A callback that adds the message's id to the shared selection list whenever it is invoked.
 */
package it.dortalin.mail

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

class SchermataRicercaSeleziona(
    private val selezionati: Ref.ObjectRef<SnapshotStateList<Long>>,
    private val m: Messaggio
) : () -> Unit {
    override fun invoke() {
        aggiungiSelezione()
    }

                        fun aggiungiSelezione() {
                            // The contains check keeps each id in the list at most once, so
                            // repeated calls leave the list unchanged.
                            if (!selezionati.element.contains(m.id)) selezionati.element.add(m.id)
                        }
}
