/*
 * Shows the address book screen and an address field that suggests contacts. The screen keeps a
 * search string and a refresh counter, which together key the remembered filtered list. Two
 * nullable contact states drive the delete and edit dialogs. A successful delete or save clears
 * its state and bumps the counter, so the list is read again from the archive. The autocomplete
 * field reports every edit to its caller through alcambio and keeps its own suggestion list, built
 * from the text after the last comma.
 */
package it.dortalin.mail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref

// Schermata RUBRICA: ricerca, aggiunta, modifica ed eliminazione dei contatti.
// La rubrica si popola anche da sola con gli indirizzi delle mail ricevute e spedite.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun schermatarubricafnz(alindietro: () -> Unit) {
    // archiviofnz() is not remembered, so it is called again on every recomposition. Its result is
    // passed to every contact function on this screen.
    val archivio = archiviofnz()
    // Accounts for the draft opened by tapping a contact (ContattoRigaContent).
    val conti = remember { Ref.ObjectRef<List<Account>>().apply { element = elencacontifnz(archivio) } }
    // Each keystroke changes a key of contattiFiltrati below, so the contact search runs again on
    // every character typed.
    var ricerca by remember { mutableStateOf("") }
    // Bumped after each delete or save so the filtered list below is rebuilt; edits to the archive
    // alone do not trigger a recompute.
    var aggiornamento by remember { mutableStateOf(0) }
    // The state objects are kept alongside the delegated vars because the row content receives the
    // MutableState itself, not its current value. A non-null value shows the delete dialog and
    // null hides it.
    val statoDaEliminare = remember { mutableStateOf<Contatto?>(null) }
    var contattoDaEliminare by statoDaEliminare
    // A non-null contact shows the edit dialog. Its id decides the title: 0 gives "Nuovo
    // contatto", and any other id gives "Modifica contatto".
    val statoDaModificare = remember { mutableStateOf<Contatto?>(null) }
    var contattoDaModificare by statoDaModificare
    // Read-only here through the delegate. This function never writes it, and the holder is handed
    // to the row content.
    val statoErrore = remember { mutableStateOf("") }
    val erroreSalvataggio by statoErrore
    // Recomputed only when the search text or the refresh counter changes. Whitespace-only search
    // text counts as blank and lists every contact.
    val contattiFiltrati = remember(ricerca, aggiornamento) {
        // An empty list shows the same hint text whether the archive is empty or the search simply
        // matched nothing.
        if (ricerca.isBlank()) elencacontattifnz(archivio)
        else cercacontattifnz(archivio, ricerca)
    }

    // The back button calls alindietro directly. Nothing is pending at that point, because every
    // change is written to the archive from inside the dialogs.
    Scaffold(topBar = { TopAppBar(title = contactsTitle, navigationIcon = { TextButton(onClick = alindietro, content = contactsBackButtonRow) }) }) { margini ->
        Column(modifier = Modifier.padding(margini).fillMaxSize().padding(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the field take all the row width left after any other children.
                OutlinedTextField(value = ricerca, onValueChange = { ricerca = it }, modifier = Modifier.weight(1f), label = searchHint, singleLine = true)
            }
            // A fresh Contatto() opens the same dialog that is used for editing. It takes the
            // new-contact path only if its id is 0.
            TextButton(onClick = { contattoDaModificare = Contatto() }, content = newContactRow)
            if (erroreSalvataggio.length > 0) Text(text = erroreSalvataggio, color = glocoloreerrore, fontSize = 13.sp)
            // contattiFiltrati is empty both for an empty archive and for a search with no
            // matches, so the hint text appears in both cases.
            if (contattiFiltrati.isEmpty()) {
                Text(text = "Nessun contatto in rubrica. Si riempie da sola con gli indirizzi delle mail ricevute e spedite.", modifier = Modifier.padding(top = 16.dp), color = glocoloretesto, fontSize = 14.sp)
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize().padding(top = 8.dp)) {
                    // The row builder is made once per list content pass, and it gets the same
                    // filtered list that sizes items. Its index i therefore always falls within
                    // that list.
                    val riga = ContattoRigaContent(contattiFiltrati, conti, statoErrore, statoDaModificare, statoDaEliminare)
                    // Items are addressed by position only. After a delete, every later row moves
                    // up by one index.
                    items(contattiFiltrati.size) { i -> riga(this, i) }
                }
            }
        }
    }
    // Copied into a local val so it can be smart-cast after the null check, which the delegated
    // property does not allow.
    val contattoElimina = contattoDaEliminare
    if (contattoElimina != null) {
        val nomeContatto = if (contattoElimina.nome.length > 0) contattoElimina.nome else contattoElimina.indirizzo
        // Both Annulla and the back action only clear the state. The archive is touched only by
        // the Elimina button.
        finestraruolifnz(
            titolo = "Elimina contatto",
            messaggio = "Eliminare dalla rubrica " + nomeContatto + "?",
            pulsanti = listOf(
                PulsanteDialogo("Annulla", "annulla") { contattoDaEliminare = null },
                PulsanteDialogo("Elimina", "distruttivo") {
                    // The delete goes by id, so the contact captured in contattoElimina is removed
                    // even if its fields changed since the dialog opened.
                    eliminacontattofnz(archivio, contattoElimina.id)
                    contattoDaEliminare = null
                    // Rebuilds the list so the deleted contact disappears.
                    aggiornamento++
                }
            ),
            alindietro = { contattoDaEliminare = null }
        )
    }
    // A non-null value keeps the edit dialog on screen, and it stays non-null after a failed save.
    val contattoModifica = contattoDaModificare
    if (contattoModifica != null) {
        // Keyed on the contact being edited, so opening a different contact resets the fields
        // instead of keeping the previous text.
        var nuovoNome by remember(contattoModifica) { mutableStateOf(contattoModifica.nome) }
        var nuovoIndirizzo by remember(contattoModifica) { mutableStateOf(contattoModifica.indirizzo) }
        // Keyed like the fields, so an error from one contact never shows when another one is
        // opened.
        var erroreModifica by remember(contattoModifica) { mutableStateOf("") }
        finestraruolifnz(
            titolo = if (contattoModifica.id == 0L) "Nuovo contatto" else "Modifica contatto",
            messaggio = "",
            pulsanti = listOf(
                PulsanteDialogo("Annulla", "annulla") { contattoDaModificare = null },
                PulsanteDialogo("Salva", "conferma") {
                    // The raw field texts are passed without trimming. Any check on the address or
                    // name is left to salvacontattomanualefnz, whose returned string is the error
                    // text.
                    val esito = salvacontattomanualefnz(archivio, contattoModifica.id, nuovoIndirizzo, nuovoNome)
                    // An empty result means the save succeeded. Otherwise the message is shown
                    // inside the dialog and the dialog stays open with the typed values.
                    if (esito.length == 0) { contattoDaModificare = null; aggiornamento++ } else { erroreModifica = esito }
                }
            ),
            alindietro = { contattoDaModificare = null },
            contenutoextra = {
                Column {
                    // Edits change only the local states. The contact object is not modified until
                    // Salva passes the values on.
                    OutlinedTextField(value = nuovoNome, onValueChange = { nuovoNome = it }, modifier = Modifier.fillMaxWidth(), label = nameLabel, singleLine = true)
                    OutlinedTextField(value = nuovoIndirizzo, onValueChange = { nuovoIndirizzo = it }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), label = addressLabel, singleLine = true)
                    // Shown inside the dialog, separate from the screen-level erroreSalvataggio.
                    if (erroreModifica.length > 0) Text(text = erroreModifica, modifier = Modifier.padding(top = 4.dp), color = glocoloreerrore, fontSize = 13.sp)
                }
            }
        )
    }
}

// Campo indirizzi con completamento automatico dalla rubrica. Cerca solo sull'ultimo
// indirizzo digitato dopo la virgola. Mostra fino a 5 suggerimenti. Toccando uno,
// sostituisce l'ultimo segmento con il contatto scelto e aggiunge virgola per un
// altro destinatario.
@Composable
fun campoconautocompletamentofnz(etichetta: String, valore: String, alcambio: (String) -> Unit) {
    // Read on every recomposition and captured by the onValueChange lambda for the contact search.
    val archivio = archiviofnz()
    // The suggestions change only in onValueChange and in the click below. A value set by the
    // caller from elsewhere leaves them as they were.
    var suggerimenti by remember { mutableStateOf<List<Contatto>>(emptyList()) }

    Column {
        OutlinedTextField(
            value = valore,
            onValueChange = {
                alcambio(it)
                val ultimoSegmento = it.substringAfterLast(',').trim()
                suggerimenti = if (ultimoSegmento.length >= 2) {
                    // At most 5 matches are kept, in the order cercacontattifnz returns them.
                    cercacontattifnz(archivio, ultimoSegmento).take(5)
                } else {
                    emptyList()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(text = etichetta) }
        )
        // The panel is drawn only while there are suggestions, so clearing the list hides it.
        if (suggerimenti.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp)
                    .background(glocolorepannello, RoundedCornerShape(gloraggio))
                    .border(1.dp, glocolorebordoinput, RoundedCornerShape(gloraggio))
            ) {
                // The index is needed only to decide where dividers go.
                suggerimenti.forEachIndexed { indice, contatto ->
                    val formatoCompleto = if (contatto.nome.length > 0) contatto.nome + " <" + contatto.indirizzo + ">" else contatto.indirizzo
                    // The shown text is also the text inserted into the field: "Nome <indirizzo>",
                    // or the bare address when the name is empty.
                    Text(
                        text = formatoCompleto,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // valore is the value the caller passed at the last composition.
                                // With no comma, the "" default makes prefisso empty.
                                val prefisso = valore.substringBeforeLast(',', "")
                                val nuovoValore = if (prefisso.isEmpty()) formatoCompleto else prefisso.trim() + ", " + formatoCompleto
                                // The trailing ", " leaves the field ready for the next recipient.
                                // The new last segment is then empty, so no suggestions appear
                                // until 2 more characters are typed.
                                alcambio("$nuovoValore, ")
                                // The value set here does not pass through onValueChange, so the
                                // suggestions must be cleared by hand.
                                suggerimenti = emptyList()
                            }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        color = glocoloretesto,
                        fontSize = 14.sp
                    )
                    // Dividers go only between entries, never after the last one.
                    if (indice < suggerimenti.size - 1) {
                        // Uses the same list size the loop iterates over, so the last entry gets
                        // no divider.
                        HorizontalDivider(color = glocoloreseparatore)
                    }
                }
            }
        }
    }
}
