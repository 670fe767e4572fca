/*
 * When the effect is disposed, copies the search screen's current filter values into the
 * gloricerca globals and sets glostatoricercasalvato to true. Other code can then read these
 * globals.
 */
package it.dortalin.mail

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

class SchermataRicercaOnDispose(
    private val opzioni: Ref.ObjectRef<List<OpzioneAmbito>>,
    private val indiceAmbito: MutableState<Int>,
    private val testo: MutableState<String>,
    private val operatoreOr: MutableState<Boolean>,
    private val mittente: MutableState<String>,
    private val modo: MutableState<Int>,
    private val periodo: MutableState<Int>,
    private val conAllegati: MutableState<Boolean>,
    private val nonLette: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // getOrNull returns null when indiceAmbito is out of range, for example -1 or a value
        // equal to the list size.
        val selezionata: OpzioneAmbito? = opzioni.element.getOrNull(indiceAmbito.value)
                    glostatoricercasalvato = true
                    gloricercatesto = testo.value
                    gloricercaoperatoreor = operatoreOr.value
                    gloricercamittente = mittente.value
                    // With no valid selection, both contoid and cartellaid are saved as 0L.
                    gloricercacontoid = selezionata?.contoid ?: 0L
                    gloricercacartellaid = selezionata?.cartellaid ?: 0L
                    gloricercamodo = modo.value
                    gloricercaperiodo = periodo.value
                    gloricercaconallegati = conAllegati.value
                    gloricercanonlette = nonLette.value
    }
}
