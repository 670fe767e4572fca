package it.dortalin.mail

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

/**
 * Adapts listContent to a LazyListScope receiver. The Ref holders themselves are passed on, so
 * listContent reads their current elements rather than values copied at construction.
 */
class MailListContentLambda(
    val messaggi: Ref.ObjectRef<List<Messaggio>>,
    val contoid: Long,
    val statolista: Ref.ObjectRef<LazyListState>,
    val selezionati: Ref.ObjectRef<SnapshotStateList<Long>>,
    val statoSchermata: MutableState<VistaSchermata>,
    val messaggio: Ref.ObjectRef<Messaggio?>,
    val inselezione: Ref.BooleanRef,
    val statoCaricamento: MutableState<String>
) : Function1<LazyListScope, Unit> {
  override operator fun invoke(listScope: LazyListScope) = listContent(messaggi, contoid, statolista, selezionati, statoSchermata, messaggio, inselezione, statoCaricamento, listScope)
}
