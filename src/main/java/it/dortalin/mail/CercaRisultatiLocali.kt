/*
 * Runs a local message search from the search screen's filter state and returns the List<Long>
 * produced by cercaidlocalefnz. Each state and Ref value is read once, when the call is made, so
 * edits made while the search runs do not change its filters. Partial results go to
 * aggiornarisultatifnz along with ids and formaAperta, and a running total goes to
 * gloricercatotalevivo.
 */
package it.dortalin.mail

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

suspend fun cercarisultatilocalifnz(
    scelta: Ref.ObjectRef<OpzioneAmbito>,
    dal: Ref.LongRef,
    testo: MutableState<String>,
    mittente: MutableState<String>,
    conAllegati: MutableState<Boolean>,
    nonLette: MutableState<Boolean>,
    operatoreOr: MutableState<Boolean>,
    ids: Ref.ObjectRef<LinkedHashSet<Long>>,
    formaAperta: MutableState<Boolean>): List<Long> {
                                    // The last lambda reads gloricercafermarichiesta on each call
                                    // and returns true until that global is set to true.
                                    return cercaidlocalefnz(
                                        archiviofnz(),
                                        testo.value,
                                        scelta.element.contoid,
                                        scelta.element.cartellaid,
                                        mittente.value,
                                        dal.element,
                                        conAllegati.value,
                                        nonLette.value,
                                        operatoreOr.value,
                                        { risultati ->
                                            aggiornarisultatifnz(
                                                ids,
                                                formaAperta,
                                                risultati
                                            )
                                        },
                                        // progress: number of local results found so far
                                        { totale -> gloricercatotalevivo = totale }
                                    ) { !gloricercafermarichiesta }
}
