package it.dortalin.mail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import kotlin.jvm.internal.Ref

class ElementoLazyComposable(
    private val items: List<Any>,
    private val cartellaId: Long,
    private val coloriconti: Ref.ObjectRef<Map<Long, Int>>,
    private val cacheRighe: Ref.ObjectRef<Map<Long, Int>>,
    private val daeliminare: MutableState<Messaggio?>,
    private val selezionati: Ref.ObjectRef<SnapshotStateList<Long>>,
    private val inselezione: Ref.BooleanRef
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // Every item must be a Messaggio; any other type throws ClassCastException.
        val messaggio = items[index] as Messaggio
        val pesoFont = Ref.ObjectRef<FontWeight>()
        // Unread messages are shown bold, read ones normal.
        pesoFont.element = if (messaggio.letto) FontWeight.Normal else FontWeight.Bold
        val coloreTesto = Ref.LongRef()
        // Con cartellaId 0 il testo usa il colore del conto, se diverso da 0
        val coloreconto = if (cartellaId == 0L) coloriconti.element.get(messaggio.contoid) else null
        coloreTesto.element = (if (coloreconto != null && coloreconto != 0) Color(coloreconto) else glocoloretesto).value.toLong()
        // For example, 4 preview lines give 2, 1 gives 0 and 7 gives 3.
        val maxLines = Ref.IntRef()
        // Righe di anteprima del conto meno due, limitate tra 0 e 3
        maxLines.element = ((cacheRighe.element.get(messaggio.contoid)
            ?: glorigheanteprima) - 2).coerceIn(0, 3)
        // Remembered per message, so the listener is rebuilt only when the message changes.
        val swipeCB = remember(messaggio) { SwipeStatoListener(messaggio, daeliminare) }
        // The red bin shows behind the row while it is dragged; the listener always refuses the
        // change, so the row never stays dismissed.
        SwipeToDismissBox(
            state = rememberSwipeToDismissBoxState(confirmValueChange = swipeCB),
            backgroundContent = swipeDismissContent,
            content = {
                MessaggioRigaContent(messaggio, selezionati, inselezione, coloreTesto, pesoFont, maxLines)(this)
            }
        )
    }
}
