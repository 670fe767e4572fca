/*
 * Long-press handler that adds the message id to the selection; the contains check keeps ids
 * unique, so repeated presses change nothing.
 */
package it.dortalin.mail

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

internal class SelezionaMessaggio(
    private val selezionati: Ref.ObjectRef<SnapshotStateList<Long>>,
    private val m: Messaggio
) : Function0<Unit> {
  override operator fun invoke() {
                      if (!selezionati.element.contains(m.id)) selezionati.element.add(m.id)

  }
}
