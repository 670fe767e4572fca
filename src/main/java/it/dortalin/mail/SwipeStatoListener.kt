package it.dortalin.mail

import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.MutableState

// Segna il messaggio da eliminare; restituisce sempre false, così la riga torna al suo posto
internal class SwipeStatoListener(
    private val m: Messaggio,
    private val daeliminare: MutableState<Messaggio?>
) : (SwipeToDismissBoxValue) -> Boolean {
    override fun invoke(valore: SwipeToDismissBoxValue): Boolean {
        // Swiping in either direction marks the message for deletion; only Settled leaves it
        // alone.
        if (valore != SwipeToDismissBoxValue.Settled) {
            daeliminare.value = m
        }
        return false
    }
}
