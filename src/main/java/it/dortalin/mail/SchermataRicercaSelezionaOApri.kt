/*
 * A tap callback for a search result. In selection mode it toggles the message's id in the shared
 * list. Otherwise it calls vaifnz with Schermata.Lettura for that id.
 */
package it.dortalin.mail

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

class SchermataRicercaSelezionaOApri(
    private val inSelezioneRisultati: Ref.BooleanRef,
    private val selezionati: Ref.ObjectRef<SnapshotStateList<Long>>,
    private val m: Messaggio
) : () -> Unit {
    override fun invoke() {
        aggiungiOApri()
    }

                        fun aggiungiOApri() {
                            // The flag is read on each call, so its value at tap time decides the
                            // branch.
                            if (inSelezioneRisultati.element)             {
                                // Two taps in a row add the id and then remove it, which restores
                                // the list.
                                if (selezionati.element.contains(m.id)) selezionati.element.remove(m.id)
                                else selezionati.element.add(m.id)
                            }
                            else
                                vaifnz(Schermata.Lettura(m.id))
                        }
}
