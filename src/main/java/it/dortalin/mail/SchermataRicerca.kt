/*
 * Runs the mail search screen: a filter form, a background search on the phone, on the server or
 * both, and a result list with selection, print and export. Filters live in top-level variables so
 * they outlast the screen, and progress lives in top-level Compose states that the screen reads.
 * Found ids collect in one LinkedHashSet guarded by synchronized. Only the count
 * gloricercatrovativivo is published, and a change to it makes the screen re-read the messages by
 * id. Stopping is cooperative through gloricercafermarichiesta, which leaving the screen also
 * sets.
 */
package it.dortalin.mail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Filtri della ricerca, salvati all'uscita dalla schermata e ripresi al ritorno.
var glostatoricercasalvato = false
/**
 * These values seed the form states once, when the screen is composed; editing the form does not
 * change them directly.
 */
var gloricercatesto = ""
var gloricercaoperatoreor = false
var gloricercamittente = ""
/**
 * The scope is kept as account and folder ids rather than as an index, so it is found again by id
 * when the option list is rebuilt.
 */
var gloricercacontoid = 0L
var gloricercacartellaid = 0L
// 0 sul telefono, 1 sul server, 2 entrambi
var gloricercamodo = 0
/**
 * Index into periodi on the screen; 0 is Qualsiasi data.
 */
var gloricercaperiodo = 0
var gloricercaconallegati = false
var gloricercanonlette = false

// Stato della ricerca in corso, letto dalla schermata.
var gloricercainesecuzione by mutableStateOf(false)
/**
 * Set by the stop button or by leaving the screen. It is checked before the server phase and reset
 * when the search coroutine ends.
 */
var gloricercafermarichiesta by mutableStateOf(false)
var gloricercatotalevivo by mutableStateOf(0)
/**
 * Published count of found ids, and a key of the remember that rebuilds the result list.
 */
var gloricercatrovativivo by mutableStateOf(0)
var gloricercatotalecartelleonlinevivo by mutableStateOf(0)
var gloricercacartellaonlinevivo by mutableStateOf(0)
var gloricercamailonlinevivo by mutableStateOf(0)
var gloricercatotalemailonlinevivo by mutableStateOf(0)
// "completata", "fermata" o "errore"; vuoto mentre la ricerca corre.
var gloricercaesito by mutableStateOf("")
/**
 * Readable error text from traducierrorefnz, emptied at the start of each search.
 */
var gloricercaerrorevivo by mutableStateOf("")

/**
 * Merges found ids into the set without duplicates and publishes the new count, which the
 * screen watches. The first results close the form to leave room for the list.
 */
fun aggiornarisultatifnz(ids: Ref.ObjectRef<LinkedHashSet<Long>>, formaAperta: MutableState<Boolean>, nuovi: List<Long>) {
    // An empty batch returns at once, so the form stays open and the count is not rewritten.
    if (nuovi.isEmpty()) return
    // The lock is taken on the set itself, the same one used when the screen copies it. The size
    // is read inside the lock, so the count matches the set. Example: set {1, 2} with nuovi [2, 3]
    // gives {1, 2, 3} and a count of 3.
    gloricercatrovativivo = synchronized(ids.element) { ids.element.addAll(nuovi); ids.element.size }
    formaAperta.value = false
}

/**
 * Position of the online search: folders done, then mails handled in the current folder, e.g.
 * "2 di 5 cartelle, 30 di 120 mail".
 */
fun posizionericercatestofnz(): String {
    // Zero folders gets its own text instead of 0 di 0 cartelle.
    if (gloricercatotalecartelleonlinevivo == 0) return "nessuna cartella sul server"
    val cartelle = "$gloricercacartellaonlinevivo di $gloricercatotalecartelleonlinevivo cartelle"
    // Until a folder reports its mail total, only the folder part is shown, such as 2 di 5
    // cartelle.
    return if (gloricercatotalemailonlinevivo > 0) "$cartelle, $gloricercamailonlinevivo di $gloricercatotalemailonlinevivo mail" else cartelle
}

/**
 * contoid and cartellaid set the scope on first opening. Ids with no matching option fall back to
 * the first option, Tutti gli account.
 */
@Composable
fun schermataricercafnz(contoid: Long, cartellaid: Long) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Ambiti: tutti gli account, ogni account, ogni sua cartella.
    val opzioni = remember {
        // Index 0 is always the all-accounts option, which the fallback in indiceAmbito relies on.
        val elenco = mutableListOf(OpzioneAmbito("Tutti gli account"))
        for (a in elencacontifnz(archiviofnz())) {
            elenco.add(OpzioneAmbito(a.indirizzo, a.id))
            for (k in elencacartellefnz(archiviofnz(), a.id)) if (k.tipo != "TUTTI") elenco.add(OpzioneAmbito("${a.indirizzo} / ${k.nomevisibile}", a.id, k.id))
        }
        // Wrapped in a plain holder rather than state, since the list is built once per screen.
        Ref.ObjectRef<List<OpzioneAmbito>>().apply { element = elenco }
    }
    // The first time the scope is the folder the search was opened from, then the saved one.
    val indiceAmbito = remember {
        val c = if (glostatoricercasalvato) gloricercacontoid else contoid
        val k = if (glostatoricercasalvato) gloricercacartellaid else cartellaid
        // indexOfFirst gives -1 when nothing matches, and maxOf turns that into 0.
        mutableStateOf(maxOf(0, opzioni.element.indexOfFirst { it.contoid == c && it.cartellaid == k }))
    }
    val testo = remember { mutableStateOf(gloricercatesto) }
    val operatoreOr = remember { mutableStateOf(gloricercaoperatoreor) }
    val mittente = remember { mutableStateOf(gloricercamittente) }
    val modo = remember { mutableStateOf(gloricercamodo) }
    val periodo = remember { mutableStateOf(gloricercaperiodo) }
    val conAllegati = remember { mutableStateOf(gloricercaconallegati) }
    val nonLette = remember { mutableStateOf(gloricercanonlette) }
    val formaAperta = remember { mutableStateOf(true) }
    // The same set instance is passed to the search functions and to aggiornarisultatifnz, which
    // adds to it from the IO thread.
    val ids = remember { Ref.ObjectRef<LinkedHashSet<Long>>().apply { element = LinkedHashSet() } }
    // A snapshot list, so checking or clearing a selection recomposes the rows and the counter.
    val selezionati = remember { Ref.ObjectRef<SnapshotStateList<Long>>().apply { element = mutableStateListOf() } }
    // Selection mode lasts as long as at least one id is selected.
    val inSelezione = Ref.BooleanRef().apply { element = selezionati.element.isNotEmpty() }
    // Periodi in giorni all'indietro da oggi; 0 = qualsiasi data.
    val periodi = listOf("Qualsiasi data" to 0, "Ultima settimana" to 7, "Ultimo mese" to 30, "Ultimi 6 mesi" to 182, "Ultimo anno" to 365)
    // Rebuilt each time the found count changes, or the archive does.
    val risultati = remember(gloricercatrovativivo, gloaggiornamento) {
        // The ids are copied under the lock, so the query gets a stable list in first-found order.
        elencamessaggiliteperidfnz(archiviofnz(), synchronized(ids.element) { ids.element.toList() })
    }
    // Export and print take the selection when one is active, else every result.
    val elencoazione = if (inSelezione.element) risultati.filter { it.id in selezionati.element } else risultati

    DisposableEffect(Unit) {
        // Must return the DisposableEffectResult. It receives every form state so their values can
        // go back into the top-level filters.
        SchermataRicercaOnDispose(opzioni, indiceAmbito, testo, operatoreOr, mittente, modo, periodo, conAllegati, nonLette)
    }
    // Leaving stops a running search, whose results would have nowhere to go, and forgets the
    // outcome of the last one.
    DisposableEffect(Unit) {
        // When a search is running, its own finally block clears the stop flag once it ends.
        onDispose { if (gloricercainesecuzione) gloricercafermarichiesta = true else gloricercaesito = "" }
    }

    // Reads the form at call time, resets every counter and the found set, then starts the search.
    fun cercafnz() {
        val scelta = Ref.ObjectRef<OpzioneAmbito>().apply { element = opzioni.element.getOrNull(indiceAmbito.value) ?: OpzioneAmbito() }
        val giorni = periodi.getOrNull(periodo.value)?.second ?: 0
        // Example: 7 days gives now minus 604,800,000 ms. The 24L keeps the product in Long: for
        // 365 days it is 31,536,000,000, beyond the Int range. 0 means no lower bound.
        val dal = Ref.LongRef().apply { element = if (giorni > 0) System.currentTimeMillis() - giorni * 24L * 3600L * 1000L else 0L }
        synchronized(ids.element) { ids.element.clear() }
        selezionati.element.clear()
        gloricercatrovativivo = 0
        gloricercatotalevivo = 0
        gloricercacartellaonlinevivo = 0
        gloricercatotalecartelleonlinevivo = 0
        gloricercamailonlinevivo = 0
        gloricercatotalemailonlinevivo = 0
        gloricercaesito = ""
        gloricercaerrorevivo = ""
        gloricercafermarichiesta = false
        // Set before launching, so the search button is disabled from the next frame and not only
        // once the coroutine runs.
        gloricercainesecuzione = true
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // modo 0 or 2 runs the local phase; modo 1 skips it.
                    if (modo.value != 1) cercarisultatilocalifnz(scelta, dal, testo, mittente, conAllegati, nonLette, operatoreOr, ids, formaAperta)
                    // Example: with modo 2 the local phase runs first, and a stop requested during
                    // it skips the server phase.
                    if (modo.value != 0 && !gloricercafermarichiesta) cercarisultationlinefnz(scelta, dal, testo, mittente, conAllegati, nonLette, operatoreOr, ids, formaAperta)
                }
                // A stop that arrives after both phases have run still marks the outcome as
                // fermata.
                gloricercaesito = if (gloricercafermarichiesta) "fermata" else "completata"
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still cancels and is not reported as a
                // search error.
                throw e
            } catch (e: Exception) {
                registralogfnz("schermataricercafnz", "ricerca", "errore", e.javaClass.simpleName)
                gloricercaerrorevivo = traducierrorefnz(e)
                gloricercaesito = "errore"
            } finally {
                // Reached on every outcome, including cancellation, so the screen never stays in
                // the running state.
                gloricercainesecuzione = false
                gloricercafermarichiesta = false
            }
        }
    }

    val voce = RigaRisultatoRicerca(risultati, selezionati, inSelezione)
    Scaffold(topBar = ContenutiRicerca.topBar) { margini ->
        LazyColumn(Modifier.padding(margini).fillMaxSize().padding(horizontal = 12.dp)) {
            item {
                Column(Modifier.fillMaxWidth()) {
                    // Collapsed once the first results arrive; the Modifica ricerca button opens
                    // it again.
                    if (formaAperta.value) {
                        OutlinedTextField(value = testo.value, onValueChange = { testo.value = it }, modifier = Modifier.fillMaxWidth(), label = ContenutiRicerca.searchTextLabel, singleLine = true)
                        Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = operatoreOr.value, onCheckedChange = { operatoreOr.value = it }); Text("Basta una delle voci") }
                        OutlinedTextField(value = mittente.value, onValueChange = { mittente.value = it }, modifier = Modifier.fillMaxWidth(), label = ContenutiRicerca.senderLabel, singleLine = true)
                        sceltafnz("Account e cartella", opzioni.element.map { it.etichetta }, indiceAmbito.value) { indiceAmbito.value = it }
                        sceltafnz("Dove cercare", listOf("Sul telefono", "Sul server", "Entrambi"), modo.value) { modo.value = it }
                        sceltafnz("Periodo", periodi.map { it.first }, periodo.value) { periodo.value = it }
                        Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = conAllegati.value, onCheckedChange = { conAllegati.value = it }); Text("Solo con allegati") }
                        Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = nonLette.value, onCheckedChange = { nonLette.value = it }); Text("Solo non lette") }
                    } else {
                        TextButton(onClick = { formaAperta.value = true }) { Text("Modifica ricerca") }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Button(onClick = { cercafnz() }, enabled = !gloricercainesecuzione, content = ContenutiRicerca.searchButtonContent)
                        // Stop is disabled once requested, until the search ends.
                        if (gloricercainesecuzione) TextButton(onClick = { gloricercafermarichiesta = true }, enabled = !gloricercafermarichiesta, content = ContenutiRicerca.stopButtonContent)
                    }
                }
            }
            if (gloricercainesecuzione) item(content = ContenutiRicerca.progressItem)
            // Shown only after a search that was stopped or failed, once it is no longer running.
            if (!gloricercainesecuzione && (gloricercaesito == "fermata" || gloricercaesito == "errore")) item(content = ContenutiRicerca.stoppedItem)
            // The empty message needs a completed search, so a search that was stopped with no
            // results does not claim that nothing was found.
            if (risultati.isEmpty() && gloricercaesito == "completata") item { Text("Nessun messaggio trovato.", Modifier.padding(vertical = 8.dp)) }
            if (risultati.isNotEmpty()) item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // In selection mode the count is that of the selected ids.
                    Text(if (inSelezione.element) "${selezionati.element.size} selez." else "${risultati.size} risultati", Modifier.weight(1f))
                    // Clearing the selection ends selection mode.
                    if (inSelezione.element) TextButton(onClick = { selezionati.element.clear() }) { Text("Annulla") }
                    // Prints the ids in elencoazione; when no activity is found, nothing happens.
                    TextButton(onClick = { attivitafnz(context)?.let { stampamessaggifnz(it, elencoazione.map { m -> m.id }, false) } }, content = ContenutiRicerca.printButtonContent)
                }
                sezioneesportazionerisultatifnz(elencoazione)
            }
            // Rows are keyed by message id so they keep their state when the list grows.
            items(risultati.size, key = SchermataRicercaItemsKey({ it.id }, risultati), contentType = SchermataRicercaItemsContentType(SchermataRicercaItemsNoKey, risultati)) { i -> voce(i) }
        }
    }
}
