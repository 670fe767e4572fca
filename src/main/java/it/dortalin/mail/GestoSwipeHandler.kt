/*
 * Watches each pointer gesture and, when the tracked pointer lifts after a mostly horizontal drag
 * longer than 110 dp, sets versione to 0 and calls sostituiscifnz with a Lettura screen for the
 * message in successiva (drag to the left) or precedente (drag to the right). Both refs are read
 * only at release, so their holder can change them between gestures without a new handler.
 */
package it.dortalin.mail

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlin.math.abs

// Swipe orizzontale: verso sinistra apre il messaggio successivo, verso destra il precedente
internal class GestoSwipeHandler(
    private val successiva: Ref.ObjectRef<Messaggio?>,
    private val precedente: Ref.ObjectRef<Messaggio?>,
    private val versione: MutableState<Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Initial pass sees events before child handlers, and nothing here consumes them,
            // so children still get the taps.
            val down = awaitFirstDown(pass = PointerEventPass.Initial)
            val startX = down.position.x
            val startY = down.position.y
            var chiuso = false
            while (!chiuso) {
                val ev = awaitPointerEvent(PointerEventPass.Initial)
                // If the first pointer is missing from an event, the gesture ends with no
                // navigation.
                val t = ev.changes.firstOrNull { it.id == down.id } ?: break
                if (!t.pressed) {
                    val dx = t.position.x - startX
                    val dy = t.position.y - startY
                    val soglia = 110.dp.toPx()
                    // Example at soglia 275 px: dx = -300 and dy = 150 pass both tests (300 >
                    // 225), so it goes to the next message; dy = 250 fails the ratio.
                    if (abs(dx) > soglia && abs(dx) > abs(dy) * 1.5f) {
                        if (dx < 0) {
                            successiva.element?.let { versione.value = 0; sostituiscifnz(Schermata.Lettura(it.id)) }
                        } else {
                            precedente.element?.let { versione.value = 0; sostituiscifnz(Schermata.Lettura(it.id)) }
                        }
                    }
                    chiuso = true
                }
            }
        }
    }
}
