/*
 * Fills a lazy list with one row per message, followed by one trailing item that holds a "Carica
 * altri" button when the list has reached the current limit. Every row shares a single
 * ElementoLazyComposable built from the current message list. Row keys are taken from each
 * message's id.
 */
package it.dortalin.mail

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

/**
 * Content of the list screen's LazyColumn: one row per message, then the "Carica altri" button.
 * The Ref holders themselves are passed on to the rows.
 */
class MailListContentLambda(
    val messaggi: Ref.ObjectRef<List<Messaggio>>,
    val cartellaid: Long,
    val colori: Ref.ObjectRef<Map<Long, Int>>,
    val righeanteprima: Ref.ObjectRef<Map<Long, Int>>,
    val selezionati: Ref.ObjectRef<SnapshotStateList<Long>>,
    val daeliminare: MutableState<Messaggio?>,
    val inselezione: Ref.BooleanRef,
    val limite: MutableState<Int>
) : Function1<LazyListScope, Unit> {
  override operator fun invoke(listScope: LazyListScope) = with(listScope) {
                // The list is read from the Ref once, so the count, the row builder and the key
                // and type helpers all see the same list.
                val elenco = messaggi.element
                val riga = ElementoLazyComposable(elenco, cartellaid, colori, righeanteprima, daeliminare, selezionati, inselezione)
                items(elenco.size, ChiaveElemento({ (it as Messaggio).id }, elenco), TipoElemento(ChiaveNulla, elenco)) { i -> riga(this, i) }
                // The trailing item is always added, but it is empty below the limit; for example,
                // 100 messages with limite 100 show the button, and a click raises limite to 200.
                item { if (elenco.size >= limite.value) TextButton(onClick = { limite.value += 100 }) { Text("Carica altri") } }
  }
}
