/*
 * Renders one search-result row as a Compose column with the sender and date on one line and the
 * subject below. The row reads its message by index from a fixed list. The selection list and the
 * selection-mode flag are shared through Ref holders, so the click handlers built from them see
 * the same state as the row. A tap gets a handler built from the mode flag, the selection and the
 * message. A long press gets one built from the selection and the message.
 */
package it.dortalin.mail

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref

class RigaRisultatoRicerca(
    private val items: List<Messaggio>,
    private val selezionati: Ref.ObjectRef<SnapshotStateList<Long>>,
    private val inselezionerisultati: Ref.BooleanRef
) {
    /**
     * Called with an index into items; the message at that index drives the whole row.
     */
    @Composable
    operator fun invoke(i: Int) {
        val m = items[i]
        // Unread messages show bold in both text lines, and read ones show normal weight.
        val weight = if (m.letto) FontWeight.Normal else FontWeight.Bold

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = SchermataRicercaSelezionaOApri(inselezionerisultati, selezionati, m),
                    onLongClick = SchermataRicercaSeleziona(selezionati, m)
                )
                .padding(vertical = 6.dp)
        ) {
            Row(modifier = Modifier) {
                // The id lookup runs on each recomposition, so a message whose id is in the
                // selection gets "[x] " before the sender name.
                val prefissoSel = if (selezionati.element.contains(m.id)) "[x] " else ""
                // Weight 1f gives the sender the width left beside the date, cut to one line with
                // an ellipsis.
                Text(
                    text = prefissoSel + nomebrevemittentefnz(m.mittente),
                    modifier = Modifier.weight(1f),
                    fontWeight = weight,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(text = formatadatabrevefnz(m.dataora))
            }
            val prefissoAll = if (m.conallegati) "[allegati] " else ""
            // An empty subject falls back to a placeholder, so a message with attachments and no
            // subject reads "[allegati] (senza oggetto)".
            Text(
                text = prefissoAll + m.oggetto.ifEmpty { "(senza oggetto)" },
                fontWeight = weight,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
