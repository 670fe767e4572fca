/*
 * Tap handler for a message row. The selection flag is read from its Ref at tap time rather than
 * when the handler is built, so a change of mode also reaches rows that were already built.
 * Opening a message navigates to Schermata.Lettura with the message id.
 */
package it.dortalin.mail

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

// In selection mode toggles the message, otherwise opens it for reading.
internal class ToggleOrOpenMessaggio(
    private val inselezione: Ref.BooleanRef,
    private val selezionati: Ref.ObjectRef<SnapshotStateList<Long>>,
    private val m: Messaggio
) : Function0<Unit> {
  override operator fun invoke() {
                        if (inselezione.element) {
                                // The toggle works by membership: an id already in the list is
                                // removed, and any other id is added.
                                if (selezionati.element.contains(m.id)) selezionati.element.remove(m.id)
                                else selezionati.element.add(m.id)
                            } else { vaifnz(Schermata.Lettura(messaggioid = m.id)) }

  }
}
