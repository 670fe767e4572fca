/*
 * Composes the message editor for a draft. Each draft field is copied into its own MutableState,
 * and copiainbozzafnz writes them back into the Bozza object before every autosave, back
 * navigation or send. For its lifetime the screen publishes the open draft in globozzaaperta,
 * appends incoming text from glotestoinarrivo to the body, and starts the import of original
 * attachments once. Sending goes through avviainviofnz, which validates, may stop and set motivo
 * to ask for a confirmation, and then sends on the IO dispatcher. Each confirmation dialog sets
 * its flag and calls avviainviofnz again.
 */
package it.dortalin.mail

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The editor screen for one draft. All its states are remembered, so they last while the screen
 * stays in composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun schermatascrivifnz(iniziale: Bozza) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the first Bozza is kept, even if the caller later passes another one. The object is
    // then changed in place by every save and send.
    val bozza = remember { iniziale }
    // The account list is read once. Accounts added while the screen is open do not appear in the
    // Da selector.
    val conti = remember { elencacontifnz(archiviofnz()) }
    // indexOfFirst gives -1 for an unknown account, so the index falls back to the first account.
    val indiceconto = remember { mutableStateOf(maxOf(0, conti.indexOfFirst { it.id == bozza.contoid })) }
    // These states start from the draft, but later changes to the Bozza fields do not flow back
    // into them. Only copiainbozzafnz moves data, and only from the states into the draft.
    val a = remember { mutableStateOf(bozza.a) }
    val cc = remember { mutableStateOf(bozza.cc) }
    val ccn = remember { mutableStateOf(bozza.ccn) }
    val oggetto = remember { mutableStateOf(bozza.oggetto) }
    val testo = remember { mutableStateOf(bozza.testo) }
    val errore = remember { mutableStateOf("") }
    // Reset only when the screen leaves composition, since nothing here sets it back to false.
    val oggettoConfermato = remember { mutableStateOf(false) }
    // Holds "", "OGGETTO" or "ALLEGATO". A non-empty value shows the matching confirmation dialog
    // at the end of this function.
    val motivo = remember { mutableStateOf("") }
    val allegatoConfermato = remember { mutableStateOf(false) }
    // True while a send is running. It disables the Invia button, changes its label and pauses the
    // autosave.
    val inviando = remember { mutableStateOf(false) }
    // The Cc and Ccn group starts expanded only when the draft already has a non-blank value in
    // one of those fields.
    val ccEspanso = remember { mutableStateOf(cc.value.isNotBlank() || ccn.value.isNotBlank()) }
    // The draft is published for as long as the screen is composed and is cleared on dispose, even
    // when the screen is left without saving.
    DisposableEffect(Unit) { globozzaaperta = bozza; onDispose { globozzaaperta = null } }
    // salvataggio automatico della bozza ogni 5 secondi
    // It is skipped while a send runs, since the sender reads the same draft on the IO thread.
    LaunchedEffect(Unit) { while (true) { delay(5000); if (!inviando.value) salvabozzaautomaticafnz(bozza, conti, indiceconto, a, cc, ccn, oggetto, testo) } }
    // LaunchedEffect restarts when glotestoinarrivo differs from its value at the previous
    // composition. Clearing it below therefore starts one more run, which does nothing because the
    // text is empty.
    LaunchedEffect(glotestoinarrivo) {
        if (glotestoinarrivo.isNotEmpty()) {
            // Trailing whitespace is trimmed before appending. For example, "Ciao\n\n" plus "X"
            // gives "Ciao\nX\n".
            testo.value = testo.value.trimEnd() + "\n" + glotestoinarrivo + "\n"
            // The draft's pending links are dropped when eunlinkcrealinkfnz returns true for the
            // incoming text.
            if (eunlinkcrealinkfnz(glotestoinarrivo)) bozza.inattesalink.clear()
            // Cleared after use so the same incoming text is not appended again when the effect
            // reruns.
            glotestoinarrivo = ""
        }
    }
    // The id is zeroed before the import starts so the effect, keyed on this field, cannot import
    // the same original message twice.
    LaunchedEffect(bozza.allegatidaoriginale) { if (bozza.allegatidaoriginale != 0L) { val id = bozza.allegatidaoriginale; bozza.allegatidaoriginale = 0; importaallegatioriginalefnz(context, bozza, id) } }
    // Saves before leaving, because the automatic save runs only every 5 seconds.
    Scaffold(topBar = { TopAppBar(title = { Text("Scrivi") }, navigationIcon = { TextButton(onClick = { salvabozzaautomaticafnz(bozza, conti, indiceconto, a, cc, ccn, oggetto, testo); indietrofnz() }) { Text("<") } }, actions = { TextButton(onClick = { avviainviofnz(bozza, conti, scope, indiceconto, a, cc, ccn, oggetto, testo, errore, oggettoConfermato, motivo, allegatoConfermato, inviando, context) }, enabled = !inviando.value && conti.isNotEmpty()) { Text(if (inviando.value) "Invio..." else "Invia") } }) }) { margini ->
        Column(Modifier.padding(margini).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
            // With no account, only this hint is shown. The Invia button is also disabled, because
            // its enabled condition needs a non-empty conti.
            if (conti.isEmpty()) Text("Aggiungi prima un account.")
            else {
                // An account colour of 0 falls back to the normal text colour. The callback
                // receives the index of the chosen account.
                sceltacoloratafnz("Da", conti.map { it.nome + " <" + it.indirizzo + ">" }, conti.map { if (it.colore != 0) Color(it.colore) else glocoloretesto }, indiceconto.value) { i ->
                    val vecchiaFirma = testofirmamailfnz(conti[indiceconto.value]); val nuovaFirma = testofirmamailfnz(conti[i])
                    // The signature is swapped only when the body still ends with the old one.
                    // Otherwise, an edited ending is left untouched.
                    if (vecchiaFirma.isNotEmpty() && testo.value.endsWith(vecchiaFirma)) testo.value = testo.value.substring(0, testo.value.length - vecchiaFirma.length) + nuovaFirma
                    else if (vecchiaFirma.isEmpty() && nuovaFirma.isNotEmpty() && testo.value.isBlank()) testo.value = nuovaFirma
                    // The index is updated only after the swap above, because the old signature is
                    // read from the account still selected at that point.
                    indiceconto.value = i
                }
                // Each address field gets its own suggestion list, and the value it reports goes
                // straight into the matching state.
                campoconautocompletamentofnz("A", a.value) { a.value = it }
                // The toggle only flips the expanded flag. Cc and Ccn keep their values while the
                // group is collapsed.
                gruppofisarmonicafnz("Cc e Ccn", ccEspanso.value, { ccEspanso.value = !ccEspanso.value }) { campoconautocompletamentofnz("Cc", cc.value) { cc.value = it }; campoconautocompletamentofnz("Ccn", ccn.value) { ccn.value = it } }
                OutlinedTextField(oggetto.value, { oggetto.value = it }, Modifier.fillMaxWidth(), label = { Text("Oggetto") }, singleLine = true)
                // The attachment section is tied to the current sender account. Text it hands back
                // is appended to the body the same way as incoming text.
                sezioneallegatibozzafnz(bozza, conti[indiceconto.value]) { testo.value = testo.value.trimEnd() + "\n" + it + "\n" }
                OutlinedTextField(testo.value, { testo.value = it }, Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("Testo del messaggio") })
                // Shows the validation message from controllabozzafnz or the translated send
                // error.
                if (errore.value.isNotEmpty()) Text(errore.value, Modifier.padding(top = 8.dp))
            }
        }
    }
    // Confirming sets the flag and retries the send. The attachment check can still stop it
    // afterwards.
    if (motivo.value == "OGGETTO") dialogoconfermafnz("Senza oggetto", "Inviare la mail senza oggetto?", "Invia", "Annulla", { oggettoConfermato.value = true; motivo.value = ""; avviainviofnz(bozza, conti, scope, indiceconto, a, cc, ccn, oggetto, testo, errore, oggettoConfermato, motivo, allegatoConfermato, inviando, context) }, { motivo.value = "" })
    // Cancel clears only motivo and leaves the flag false, so the next tap on Invia asks again.
    if (motivo.value == "ALLEGATO") dialogoconfermafnz("Allegato dimenticato?", "Nel testo si parla di un allegato ma non ce n'e' nessuno. Inviare comunque?", "Invia", "Annulla", { allegatoConfermato.value = true; motivo.value = ""; avviainviofnz(bozza, conti, scope, indiceconto, a, cc, ccn, oggetto, testo, errore, oggettoConfermato, motivo, allegatoConfermato, inviando, context) }, { motivo.value = "" })
}

/**
 * The only path from the screen states into the Bozza object. The save and send functions both
 * call it first, so they never work on stale draft fields.
 */
private fun copiainbozzafnz(conti: List<Account>, bozza: Bozza, indice: MutableState<Int>, a: MutableState<String>, cc: MutableState<String>, ccn: MutableState<String>, oggetto: MutableState<String>, testo: MutableState<String>) {
    // With no accounts, contoid keeps its previous value.
    if (conti.isNotEmpty()) bozza.contoid = conti[indice.value].id
    // Plain assignments copy the current field values with no trimming or checking.
    bozza.a = a.value; bozza.cc = cc.value; bozza.ccn = ccn.value; bozza.oggetto = oggetto.value; bozza.testo = testo.value
}

/**
 * Used both by the 5-second timer and by the back button.
 */
private fun salvabozzaautomaticafnz(bozza: Bozza, conti: List<Account>, indice: MutableState<Int>, a: MutableState<String>, cc: MutableState<String>, ccn: MutableState<String>, oggetto: MutableState<String>, testo: MutableState<String>) {
    copiainbozzafnz(conti, bozza, indice, a, cc, ccn, oggetto, testo)
    // The signature comes from the account found by the draft's contoid in the archive, not from
    // the remembered conti list.
    val firma = testofirmamailfnz(contoperidfnz(archiviofnz(), bozza.contoid))
    // The account signature is passed so that a draft can be judged empty and not saved.
    if (bozzavuotafnz(bozza, firma)) return
    // The returned id is kept so later saves write to the same record.
    bozza.id = salvabozzafnz(archiviofnz(), bozza.id, bozza.contoid, bozzajsonfnz(bozza))
}

/**
 * Runs the steps in a fixed order: copy the fields, validate, check the subject, check
 * attachments, then send. Any step before the send can end the call early, leaving the button
 * enabled.
 */
private fun avviainviofnz(bozza: Bozza, conti: List<Account>, scope: CoroutineScope, indice: MutableState<Int>, a: MutableState<String>, cc: MutableState<String>, ccn: MutableState<String>, oggetto: MutableState<String>, testo: MutableState<String>, errore: MutableState<String>, oggettoConfermato: MutableState<Boolean>, motivo: MutableState<String>, allegatoConfermato: MutableState<Boolean>, inviando: MutableState<Boolean>, context: Context) {
    copiainbozzafnz(conti, bozza, indice, a, cc, ccn, oggetto, testo)
    // A null result means the draft passed. Otherwise, the returned text is shown and nothing is
    // sent.
    val problema = controllabozzafnz(bozza)
    if (problema != null) { errore.value = problema; return }
    // A successful validation clears an earlier error before any confirmation dialog appears.
    errore.value = ""
    // Once confirmed, the flag stays true, so later attempts from this screen skip the question.
    if (bozza.oggetto.isBlank() && !oggettoConfermato.value) { motivo.value = "OGGETTO"; return }
    // This case-insensitive substring match also catches forms like "allegati" or "attachment".
    // Pending links count as attachments.
    if (Regex("(?i)allegat|attach").containsMatchIn(bozza.testo) && bozza.allegati.isEmpty() && bozza.inattesalink.isEmpty() && !allegatoConfermato.value) { motivo.value = "ALLEGATO"; return }
    // The account is captured before launching, so changing the sender during the send does not
    // change which account is used.
    val conto = conti[indice.value]
    // Disables the Invia button until the send finishes, so a second tap cannot send twice.
    inviando.value = true
    // The sync runs on gloambito rather than scope because scope is cancelled once the screen is
    // left. The draft record is deleted and the id zeroed only after a successful send, in the same
    // IO block, so leaving the screen during the send does not keep a draft of a sent mail. On
    // failure, the button is re-enabled and the draft is kept.
    scope.launch { try { withContext(Dispatchers.IO) { inviamessaggiofnz(context, conto, bozza); if (bozza.id != 0L) eliminabozzafnz(archiviofnz(), bozza.id); bozza.id = 0 }; gloambito.launch { sincronizzaaccountfnz(conto.id) }; indietrofnz() } catch (e: Exception) { registralogfnz("avviainviofnz", "invio", "errore", e.javaClass.simpleName); errore.value = traducierrorefnz(e); inviando.value = false } }
}
