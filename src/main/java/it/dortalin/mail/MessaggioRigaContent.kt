/*
 * Draws one message row as a column: a top line with an unread dot, a flag icon, the sender and a
 * short date, then the subject, then an optional preview. Text color, font weight and preview line
 * count are read from Ref holders on each composition, so the caller sets the styling. A long
 * press goes to SelezionaMessaggio and a tap goes to ToggleOrOpenMessaggio.
 */
package it.dortalin.mail

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref

// Content of a swipeable message row: sender, date, subject and optional preview.
internal class MessaggioRigaContent(
    private val m: Messaggio,
    private val selezionati: Ref.ObjectRef<SnapshotStateList<Long>>,
    private val inselezione: Ref.BooleanRef,
    private val coloretesto: Ref.LongRef,
    private val peso: Ref.ObjectRef<FontWeight>,
    private val righeextra: Ref.IntRef
) {
  @Composable
  operator fun invoke(
    scopeSwipe: RowScope
  ) {
      // Read messages use glocoloresfondo and unread ones use glocolorepannello. The padding comes
      // after the background and the click handler, so the padded margin is both colored and
      // clickable.
      Column(modifier = Modifier.fillMaxWidth().background(if (m.letto) glocoloresfondo else glocolorepannello).combinedClickable(onLongClick = SelezionaMessaggio(selezionati, m), onClick = ToggleOrOpenMessaggio(inselezione, selezionati, m)).padding(horizontal = 14.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
              // The dot and its spacer appear only for unread messages.
              if (!m.letto) { Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(glocoloreaccento)) }
              if (!m.letto) Spacer(modifier = Modifier.width(6.dp))
              if (m.contrassegnato) {
                          iconacontrassegnofnz(14.dp, glocoloreaccento, true)
                          Spacer(modifier = Modifier.width(4.dp))
                        }
              // A "[x] " prefix marks a selected message. weight(1f) gives the sender all the
              // width left over, which pushes the date to the end of the row. coloretesto holds a
              // packed Compose color value, which is turned back into a Color through toULong.
              Text(text = "${if (selezionati.element.contains(m.id)) "[x] " else ""}${nomebrevemittentefnz(m.mittente)}", modifier = Modifier.weight(1f), color = Color(coloretesto.element.toULong()), fontWeight = peso.element, maxLines = 1, overflow = TextOverflow.Ellipsis)
              Text(text = formatadatabrevefnz(m.dataora), color = Color(coloretesto.element.toULong()))
            }
            // Messages with attachments get a "[allegati] " prefix, and an empty subject is shown
            // as "(senza oggetto)".
            Text(text = "${if (m.conallegati) "[allegati] " else ""}${m.oggetto.ifEmpty { "(senza oggetto)" }}", color = Color(coloretesto.element.toULong()), fontWeight = peso.element, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The preview is shown only when lines are allowed and the preview text exists. With
            // righeextra 2, a long preview is cut to two lines and ends in an ellipsis.
            if (righeextra.element > 0 && m.anteprima.isNotEmpty()) {
                        Text(text = m.anteprima, color = Color(coloretesto.element.toULong()), maxLines = righeextra.element, overflow = TextOverflow.Ellipsis)
                      }

        }
  }
}
