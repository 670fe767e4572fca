/*
 * Animates the list back to its first item, but skips this when there are no messages to scroll
 * to.
 */
package it.dortalin.mail

import androidx.compose.foundation.lazy.LazyListState
import kotlin.jvm.internal.Ref

internal class ScrollListToTop(
    private val messaggi: Ref.ObjectRef<List<Messaggio>>,
    private val statolista: Ref.ObjectRef<LazyListState>
) {
  suspend operator fun invoke() {
            if (messaggi.element.isNotEmpty()) statolista.element.animateScrollToItem(0)

  }
}
