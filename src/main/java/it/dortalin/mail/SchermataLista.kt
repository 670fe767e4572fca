/*
 * Shows the messages of one folder, or of all accounts' inboxes when cartellaid is 0, and lets the
 * user select rows to move, delete, print, mark read or unread, or toggle spam. The screen reads
 * its data from archiviofnz() and recomputes the list when gloaggiornamento or the page limit
 * changes. The rows are built by MailListContentLambda, which receives the selection list, the
 * pending single-delete state and the limit state. Rows write to these, and the top bar and
 * dialogs read them back. Every bulk action works on the loaded messages whose ids are selected,
 * then clears the selection. The helpers above the screen decide the spam label, move a message to
 * or from spam, find the neighbouring message in a folder and sync all accounts.
 */
package it.dortalin.mail

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// Lista messaggi
fun etichettaspamfnz(elenco: List<Messaggio>): String {
    // The early return is needed because all() on an empty list is true, which would otherwise
    // give "Non spam".
    if (elenco.isEmpty()) return "Spam"
    // The label reads "Non spam" only when every message sits in a folder of type SPAM. An empty
    // list, or a folder that isn't found, gives "Spam".
    val tuttiSpam = elenco.all { msg -> cartellaperidfnz(archiviofnz(), msg.cartellaid)?.tipo == "SPAM" }
    return if (tuttiSpam) "Non spam" else "Spam"
}

/**
 * Toggles spam status: a message in a SPAM folder goes to its account's INBOX, any other goes to
 * that account's SPAM. Returns false and moves nothing when the account has no folder of the
 * destination type.
 */
fun azionespamfnz(m: Messaggio): Boolean {
    val cartella = cartellaperidfnz(archiviofnz(), m.cartellaid)
    // A message whose folder isn't found counts as not spam, so its destination type is SPAM.
    val tipoDest = if (cartella?.tipo == "SPAM") "INBOX" else "SPAM"
    val destinazione = cartellapertipofnz(archiviofnz(), m.contoid, tipoDest) ?: return false
    spostamessaggiofnz(m, destinazione)
    return true
}

/**
 * Only the first 2000 messages of the folder are searched. A message beyond them, or a missing
 * one, gives null, as does stepping past either end of the list.
 */
fun messaggioadiacentefnz(m: Messaggio, precedente: Boolean): Messaggio? {
    val lista = elencamessaggifnz(archiviofnz(), m.cartellaid, 2000, 0)
    // Messages are matched by id, not by object identity, so a fresh copy of the same message is
    // still found.
    val i = lista.indexOfFirst { it.id == m.id }
    if (i < 0) return null
    // Example: with the message at index 0, precedente gives getOrNull(-1), which is null, and
    // otherwise index 1 is returned if present.
    return lista.getOrNull(if (precedente) i - 1 else i + 1)
}

// Aggiorna la posta di tutti gli account, uno dopo l'altro, come all'avvio.
fun aggiornatuttifnz() {
    // All accounts are synced inside one coroutine, one after the other. If sincronizzaaccountfnz
    // throws, the accounts after it are not synced in that run.
    gloambito.launch { elencacontifnz(archiviofnz()).forEach { sincronizzaaccountfnz(it.id) } }
}

/**
 * Composes the list screen. A contoid of 0 makes pull-to-refresh sync every account, and any other
 * value syncs only that account.
 */
@Composable
fun schermatalistafnz(contoid: Long, cartellaid: Long) {
    val context = LocalContext.current
    // Starts at 100 messages and grows in steps of 100.
    val statoLimite = remember { mutableStateOf(100) }
    // The raw state object statoLimite is also passed to the row content, so the rows can raise
    // the limit. Raising it changes the remember key below and reloads a longer list.
    val limite by statoLimite
    // Id dei messaggi selezionati.
    val selezionati = remember { mutableStateListOf<Long>() }
    var menuSpostaAperto by remember { mutableStateOf(false) }
    var menuAltreAzioniAperto by remember { mutableStateOf(false) }
    var dialogEliminaSelezionati by remember { mutableStateOf(false) }
    var dialogScaricaCartella by remember { mutableStateOf(false) }
    // This is kept as a state object rather than only a delegate, because the rows receive it and
    // set a message into it. The dialog at the end of this function reads it.
    val statoDaEliminare = remember { mutableStateOf<Messaggio?>(null) }
    var messaggioDaEliminare by statoDaEliminare
    // An empty string means no error line is shown. The spam actions overwrite it on every run.
    var messaggioErrore by remember { mutableStateOf("") }
    // Rebuilt whenever gloaggiornamento or limite changes. A cartellaid of 0 means the unified
    // inbox across all accounts.
    val messaggi = remember(gloaggiornamento, limite) {
        if (cartellaid == 0L) elencamessaggiunificatifnz(archiviofnz(), limite, 0)
        else elencamessaggifnz(archiviofnz(), cartellaid, limite, 0)
    }
    // Righe di anteprima per ogni account presente nella lista.
    val righeAnteprima = remember(gloaggiornamento, messaggi) {
        // One lookup per distinct account in the list, not one per message.
        Ref.ObjectRef<Map<Long, Int>>().apply { element = messaggi.map { it.contoid }.distinct().associateWith { leggiintdoppiofnz(context, "righeanteprima", glorigheanteprima, it) } }
    }
    // This is looked up on every recomposition, not remembered, so a renamed folder shows its new
    // name at once.
    val cartella = if (cartellaid != 0L) cartellaperidfnz(archiviofnz(), cartellaid) else null
    val titolo = cartella?.nomevisibile ?: "Posta in arrivo di tutti gli account"
    // The selection keeps ids, so ids no longer in the loaded list are skipped by these actions.
    // They are still counted in the header and delete dialog, and still passed to printing.
    val messaggiSelezionati = messaggi.filter { it.id in selezionati }
    // Selection mode lasts as long as at least one id is selected.
    val modalitaSelezione = selezionati.isNotEmpty()

    // Deletes each selected message, then clears the selection and closes the dialog.
    fun eseguieliminalistafnz() {
        // This works on messaggiSelezionati as computed in the composition that defined this
        // function, so only selected messages present in the loaded list are deleted.
        for (messaggio in messaggiSelezionati) eliminamessaggioserverfnz(messaggio)
        // Clearing the selection also ends selection mode, because modalitaSelezione is derived
        // from it.
        selezionati.clear()
        dialogEliminaSelezionati = false
    }

    // While selecting, the action row is stacked above the fixed navigation row, which is always
    // shown.
    Scaffold(topBar = { Column(Modifier.fillMaxWidth().background(glocolorepannello).statusBarsPadding()) {
        if (modalitaSelezione) {
            // Selezione attiva: le azioni configurate come pulsanti diretti, le altre nel menu.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Annulla only drops the selected ids. No message is changed.
                TextButton(onClick = { selezionati.clear() }) { Text("Annulla") }
                // The DropdownMenu sits in this Box even when the direct button is hidden, so the
                // overflow menu's Sposta entry can open it in the same place.
                Box { if (azionedirettafnz("sposta", glopulsantidirettilista)) TextButton(onClick = { menuSpostaAperto = true }) { pulsanteconiconafnz(Icons.Filled.ArrowForward, "Sposta") }
                    DropdownMenu(expanded = menuSpostaAperto, onDismissRequest = { menuSpostaAperto = false }) {
                        // Moving is offered only when all selected messages share one account,
                        // since the destination folders come from that account. Folders of type
                        // TUTTI are never offered.
                        val contoUnico = messaggiSelezionati.firstOrNull()?.contoid
                        // Example: selected messages from accounts 1, 1 and 2 give false. A
                        // selection with no loaded message gives a null contoUnico and also false,
                        // so the unsupported-move notice is shown.
                        val stessoConto = contoUnico != null && messaggiSelezionati.all { it.contoid == contoUnico }
                        if (stessoConto) {
                            // contoUnico is smart-cast to non-null here, because stessoConto can
                            // only be true when it isn't null.
                            for (dest in elencacartellefnz(archiviofnz(), contoUnico)) {
                                if (dest.tipo == "TUTTI") continue
                                // Each move is issued one message at a time, and the selection is
                                // cleared only after all of them.
                                DropdownMenuItem(text = { Text(dest.nomevisibile) }, onClick = {
                                    menuSpostaAperto = false
                                    for (msg in messaggiSelezionati) spostamessaggiofnz(msg, dest)
                                    selezionati.clear()
                                })
                            }
                        } else DropdownMenuItem(text = { pulsanteconiconafnz(Icons.Filled.Close, "Sposta tra account diversi non supportato.") }, onClick = { menuSpostaAperto = false })
                    }
                }
                // With glorichiedeconfermaelimina off, the messages are deleted at once, with no
                // dialog.
                if (azionedirettafnz("elimina", glopulsantidirettilista)) TextButton(onClick = {
                    if (glorichiedeconfermaelimina) dialogEliminaSelezionati = true else eseguieliminalistafnz()
                }) { pulsanteconiconafnz(Icons.Filled.Delete, "Elimina") }
                // Printing gets the raw selected ids, unlike the other actions. If attivitafnz
                // returns null, the tap does nothing.
                if (azionedirettafnz("stampa", glopulsantidirettilista)) TextButton(onClick = { attivitafnz(context)?.let { stampamessaggifnz(it, selezionati.toList(), false) } }) { pulsanteconiconafnz(Icons.Filled.Share, "Stampa") }
                // If every selected message is already read, all become unread; otherwise all
                // become read. With 3 selected and 2 read, all 3 end up read.
                if (azionedirettafnz("letto", glopulsantidirettilista)) TextButton(onClick = {
                    val tuttiLetti = messaggiSelezionati.all { it.letto }
                    for (msg in messaggiSelezionati) segnalalettofnz(msg, !tuttiLetti)
                    selezionati.clear()
                }) { contenutopulsanteazionefnz({ Icon(Icons.Filled.MarkEmailRead, null, Modifier.padding(end = 4.dp)) }, if (messaggiSelezionati.all { it.letto }) "Non letto" else "Letto", 4.dp) }
                // Each message whose account lacks the destination folder counts as a failure. The
                // error text is set or cleared, and the selection is cleared either way.
                if (azionedirettafnz("spam", glopulsantidirettilista)) TextButton(onClick = { val errori = messaggiSelezionati.count { !azionespamfnz(it) }; messaggioErrore = if (errori > 0) "Cartella Spam non disponibile per alcuni messaggi." else ""; selezionati.clear() }) { contenutopulsanteazionefnz({ Icon(Icons.Filled.Block, null, Modifier.padding(end = 4.dp)) }, etichettaspamfnz(messaggiSelezionati), 4.dp) }
                // The overflow button is always shown. Its entries repeat the direct actions but
                // use 6.dp icon padding instead of 4.dp.
                Box { TextButton(onClick = { menuAltreAzioniAperto = true }) { pulsanteconiconafnz(Icons.Filled.MoreVert, "Altre azioni") }
                    DropdownMenu(expanded = menuAltreAzioniAperto, onDismissRequest = { menuAltreAzioniAperto = false }) {
                        // Each action shows either as a direct button or in this menu, never both,
                        // depending on azionedirettafnz. This entry opens the move menu anchored
                        // in the first Box.
                        if (!azionedirettafnz("sposta", glopulsantidirettilista)) DropdownMenuItem(text = { pulsanteconiconafnz(Icons.Filled.ArrowForward, "Sposta") }, onClick = { menuAltreAzioniAperto = false; menuSpostaAperto = true })
                        if (!azionedirettafnz("elimina", glopulsantidirettilista)) DropdownMenuItem(text = { pulsanteconiconafnz(Icons.Filled.Delete, "Elimina") }, onClick = {
                            menuAltreAzioniAperto = false
                            if (glorichiedeconfermaelimina) dialogEliminaSelezionati = true else eseguieliminalistafnz() })
                        if (!azionedirettafnz("stampa", glopulsantidirettilista)) DropdownMenuItem(text = { pulsanteconiconafnz(Icons.Filled.Share, "Stampa") }, onClick = { menuAltreAzioniAperto = false; attivitafnz(context)?.let { stampamessaggifnz(it, selezionati.toList(), false) } })
                        // The label and the action both test whether all selected messages are
                        // read, so the text names what a tap will do.
                        if (!azionedirettafnz("letto", glopulsantidirettilista)) DropdownMenuItem(text = { contenutopulsanteazionefnz({ Icon(Icons.Filled.MarkEmailRead, null, Modifier.padding(end = 6.dp)) }, if (messaggiSelezionati.all { it.letto }) "Non letto" else "Letto", 6.dp) }, onClick = {
                            menuAltreAzioniAperto = false
                            val tuttiLetti = messaggiSelezionati.all { it.letto }
                            for (msg in messaggiSelezionati) segnalalettofnz(msg, !tuttiLetti)
                            selezionati.clear() })
                        if (!azionedirettafnz("spam", glopulsantidirettilista)) DropdownMenuItem(text = { contenutopulsanteazionefnz({ Icon(Icons.Filled.Block, null, Modifier.padding(end = 6.dp)) }, etichettaspamfnz(messaggiSelezionati), 6.dp) }, onClick = { menuAltreAzioniAperto = false; val errori = messaggiSelezionati.count { !azionespamfnz(it) }; messaggioErrore = if (errori > 0) "Cartella Spam non disponibile per alcuni messaggi." else ""; selezionati.clear() })
                    }
                }
            }
        }

        // The navigation row is present in both modes, and only its title text changes with the
        // selection.
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { indietrofnz() }) { pulsanteconiconafnz(Icons.Filled.ArrowBack, "Indietro") }
            // In selection mode the title is replaced by the number of selected ids.
            Text(if (modalitaSelezione) "${selezionati.size} selez." else titolo, Modifier.weight(1f).padding(horizontal = 4.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Search opens with the same account and folder ids, so a unified view passes 0 for
            // the folder.
            TextButton(onClick = { vaifnz(Schermata.Ricerca(contoid, cartellaid)) }) { pulsanteconiconafnz(Icons.Filled.Search, "Ricerca") }
            // Shown only for a single folder, not for the unified view.
            if (cartellaid != 0L) TextButton(onClick = { dialogScaricaCartella = true }) { pulsanteconiconafnz(Icons.Filled.Download, "Scarica tutta la cartella dal server.") }
        }
    } }) { margini ->
        PullToRefreshBox(
            isRefreshing = glosincronizzazioneattiva,
            onRefresh = { if (contoid == 0L) aggiornatuttifnz() else gloambito.launch { SincronizzaAccountAction(contoid)() } },
            modifier = Modifier.padding(margini).fillMaxSize()
        ) {
        Column(Modifier.fillMaxSize()) {
            // The progress bar, the download progress, the error and the empty notice stack above
            // the list in this order, and each appears only when its condition holds.
            if (glosincronizzazioneattiva) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (gloavanzamentoscarico.incorso) Text(testoavanzamentoscaricofnz(gloavanzamentoscarico), Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 2.dp), color = glocolorenota)
            if (messaggioErrore.isNotEmpty()) Text(messaggioErrore, Modifier.padding(8.dp), color = glocoloreerrore)
            // An empty list shows this notice, and the LazyColumn below is still composed with no
            // rows.
            if (messaggi.isEmpty()) Text("Nessun messaggio.", Modifier.padding(16.dp))
            // Colore di ogni account.
            val colori = remember { Ref.ObjectRef<Map<Long, Int>>().apply { element = elencacontifnz(archiviofnz()).associate { it.id to it.colore } } }
            // The list state is remembered, so the scroll position survives reloads caused by a
            // larger limit or by gloaggiornamento.
            val statoLista = rememberLazyListState()
            // A new Ref is built on each composition around the current messaggi. The effect below
            // keeps the Ref from the composition in which it last started.
            val elenco = Ref.ObjectRef<List<Messaggio>>().apply { element = messaggi }
            // Restarts each time glosegnalenuovamail changes.
            LaunchedEffect(glosegnalenuovamail) { ScrollListToTop(elenco, Ref.ObjectRef<LazyListState>().apply { element = statoLista })() }
            // The selection and the two state holders are passed as live objects that the rows can
            // change. modalitaSelezione is passed as a copy of this composition's value, refreshed
            // on each recomposition.
            LazyColumn(Modifier.fillMaxSize(), state = statoLista, content = MailListContentLambda(elenco, cartellaid, colori, righeAnteprima,
                Ref.ObjectRef<SnapshotStateList<Long>>().apply { element = selezionati }, statoDaEliminare, Ref.BooleanRef().apply { element = modalitaSelezione }, statoLimite))
        }
        }
    }
    // Confirming runs the same routine as the direct delete path, so the messages are deleted, the
    // selection is cleared and the dialog is closed in one step.
    if (dialogEliminaSelezionati) dialogoconfermafnz(
        titolo = "Elimina",
        testo = "Eliminare ${selezionati.size} messaggi? Vengono spostati nel Cestino, se presente.",
        testoconferma = "Elimina",
        testoannulla = "Annulla",
        distruttivo = true,
        alconferma = { eseguieliminalistafnz() },
        alannulla = { dialogEliminaSelezionati = false }
    )
    // The dialog closes before the download is launched on gloambito, so it does not wait for it.
    if (dialogScaricaCartella) dialogoconfermafnz(
        titolo = "Scarica tutta la cartella",
        testo = "Scaricare TUTTI i messaggi di questa cartella, oltre il limite impostato nelle preferenze? Puo' richiedere tempo e consumare dati.",
        testoconferma = "Scarica",
        testoannulla = "Annulla",
        distruttivo = false,
        alconferma = { dialogScaricaCartella = false; gloambito.launch { scaricaCartella(contoid, cartellaid) } },
        alannulla = { dialogScaricaCartella = false }
    )
    // Shown while a row has set a message to delete. Both buttons reset it to null, which hides
    // the dialog.
    messaggioDaEliminare?.let { msg ->
        dialogoconfermafnz(
            titolo = "Elimina",
            testo = "Eliminare questo messaggio? Viene spostato nel Cestino, se presente.",
            testoconferma = "Elimina",
            testoannulla = "Annulla",
            distruttivo = true,
            alconferma = { eliminamessaggioserverfnz(msg); messaggioDaEliminare = null },
            alannulla = { messaggioDaEliminare = null }
        )
    }
}
