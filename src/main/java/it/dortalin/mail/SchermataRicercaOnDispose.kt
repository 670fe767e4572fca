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
    /**
     * Runs when the effect leaves composition. It copies every current filter into the global
     * search state and flags that state as saved.
     */
    override fun dispose() {
        // getOrNull keeps an out-of-range scope index from throwing. With no matching option, the
        // account and folder ids are stored as 0.
        val selezionata: OpzioneAmbito? = opzioni.element.getOrNull(schermataricercafnzLambda2(indiceAmbito))
                    setGlostatoricercasalvato(true)
                    setGloricercatesto(schermataricercafnzLambda5(testo))
                    setGloricercaoperatoreor(schermataricercafnzLambda8(operatoreOr))
                    setGloricercamittente(schermataricercafnzLambda11(mittente))
                    setGloricercacontoid(selezionata?.contoid ?: 0L)
                    setGloricercacartellaid(selezionata?.cartellaid ?: 0L)
                    setGloricercamodo(schermataricercafnzLambda14(modo))
                    setGloricercaperiodo(schermataricercafnzLambda17(periodo))
                    setGloricercaconallegati(schermataricercafnzLambda20(conAllegati))
                    setGloricercanonlette(schermataricercafnzLambda23(nonLette))
    }
}
