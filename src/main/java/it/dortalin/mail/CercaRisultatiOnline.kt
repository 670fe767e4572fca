/*
 * Runs the online search for the search screen, using the same state holders as the local search.
 * The filters and scope are read once, when the call starts, and passed by value to
 * cercaonlinefnz. Each message id it finds is merged into ids through aggiornarisultatifnz. The
 * progress callback writes four global live counters that the search screen's progress row reads.
 * The search keeps going only while gloricercafermarichiesta is false.
 */
package it.dortalin.mail

import androidx.compose.runtime.MutableState
import kotlin.collections.listOf
import kotlin.jvm.internal.Ref

/**
 * Online counterpart of the local search, with the same filters and the same stop check.
 */
suspend fun cercarisultationlinefnz(
    scelta: Ref.ObjectRef<OpzioneAmbito>,
    dal: Ref.LongRef,
    testo: MutableState<String>,
    mittente: MutableState<String>,
    conAllegati: MutableState<Boolean>,
    nonLette: MutableState<Boolean>,
    operatoreOr: MutableState<Boolean>,
    ids: Ref.ObjectRef<LinkedHashSet<Long>>,
    formaAperta: MutableState<Boolean>): List<Long> {
                                    // Each found message arrives alone and is wrapped as a
                                    // one-element list, so results are merged one at a time.
                                    // Progress is reported as folders processed and total, then
                                    // messages processed and total. Each count goes to its own
                                    // global live value.
                                    return cercaonlinefnz(
                                        scelta.element,
                                        testo.value,
                                        mittente.value,
                                        dal.element,
                                        conAllegati.value,
                                        nonLette.value,
                                        operatoreOr.value,
                                        {messaggioId ->
                                            aggiornarisultatifnz(
                                                ids,
                                                formaAperta,
                                                listOf(messaggioId)
                                            )
                                        },
            { cartelleelaborate, cartelletotali, messaggielaborati, messaggitotali ->
                gloricercacartellaonlinevivo = cartelleelaborate
                // This folder total is what progressItem checks
                // (gloricercatotalecartelleonlinevivo > 0) to decide whether to show the "Ricerca
                // online" position line, so the line stays hidden until the first progress report.
                gloricercatotalecartelleonlinevivo = cartelletotali
                // Each callback overwrites the counters rather than adding to them, so the screen
                // always shows the most recent values that cercaonlinefnz reported.
                gloricercamailonlinevivo = messaggielaborati
                gloricercatotalemailonlinevivo = messaggitotali
            }) { !gloricercafermarichiesta }
}
