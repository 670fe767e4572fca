/*
 * Shows one archived mail message on a reading screen. The message is looked up by id and its body
 * is downloaded when needed. The body is then turned into a themed HTML page and rendered in a
 * WebView with scripts and local access turned off. schermataletturafnz owns all the screen state:
 * a versione counter and the global gloaggiornamento act as reload keys for the remembered message
 * and its neighbours. Three LaunchedEffects fetch the body, the raw source and the full headers on
 * Dispatchers.IO. preparahtmlfnz builds the page, and webvisualizzatorefnz reloads the WebView
 * only when the page text or the image choice changes.
 */
package it.dortalin.mail

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Builds a complete HTML document for the WebView. A non-empty HTML body is inserted unchanged.
 * Otherwise the plain text is escaped and wrapped in a pre block with pre-wrap, so line breaks are
 * kept and long lines still wrap to the screen width. The theme style block goes in the head, so
 * it applies to either kind of body.
 */
fun preparahtmlfnz(m: Messaggio): String {
    // Replace & before < and >, or the & of the entities added for them is escaped again; for
    // example "a<b & c" becomes "a&lt;b &amp; c".
    val src =
        if (m.corpohtml.isNotEmpty()) m.corpohtml
        else "<pre style=\"white-space:pre-wrap;word-wrap:break-word;font-family:sans-serif\">" +
            m.corpotesto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") +
            "</pre>"
    // The CSS colour strings are derived from the global theme colours on every call, so a theme
    // change shows up the next time the page is built.
    val fondo = colorecssfnz(glocoloresfondo)
    val testo = colorecssfnz(glocoloretesto)
    val accento = colorecssfnz(glocoloreaccento)
    // The !important rules override the message's own colours, including inline style attributes
    // not marked !important. The transparent background on every element lets the themed html/body
    // background show through. The max-width limits keep images and tables inside the screen
    // width.
    val tema =
        "<style>" +
        "html,body{background:$fondo !important;color:$testo !important}" +
        // forza i colori del tema su tutti gli elementi del messaggio
        "*{background-color:transparent !important;color:$testo !important;border-color:$accento !important}" +
        "a,a:visited{color:$accento !important}" +
        "img{max-width:100%;height:auto}" +
        "table{max-width:100% !important}" +
        "body{word-wrap:break-word;font-family:sans-serif;padding:4px}" +
        "</style>"
    // The viewport meta makes the page width follow the device width instead of a desktop width.
    return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">$tema</head><body>$src</body></html>"
}

/**
 * Hosts a WebView inside Compose and loads the given page into it. It skips the reload when
 * neither the page nor the image choice has changed since the last load.
 */
@Composable
fun webvisualizzatorefnz(pagina: String, mostraimmagini: Boolean, modificatore: Modifier) {
    // Read during composition because the factory lambda needs it for the link client, which is
    // created once per WebView.
    val contesto = LocalContext.current
    // factory runs once per WebView, while update runs on every recomposition. update builds a key
    // from the image flag and the page's hashCode and stores it in the view's tag. For example,
    // images off and a hash of 12345 give "012345", and turning images on gives "112345". The key
    // then differs, so the page reloads with network images and loads unblocked. Before the view
    // has a width, loading is handed to a LayoutChangeListener together with the key and the page.
    AndroidView(
        modifier = modificatore,
        factory = { ctx ->
            WebView(ctx).apply {
                // Messages render as static HTML: no scripts, no file or content URIs, no DOM
                // storage.
                settings.javaScriptEnabled = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.domStorageEnabled = false
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                // Wide pages open zoomed out to fit the width; pinch zoom works but the on-screen
                // buttons are hidden.
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                // i link toccati si aprono fuori dal visualizzatore
                webViewClient = UrlOverrideClient(Ref.ObjectRef<Context>().apply { element = contesto })
            }
        },
        update = { web ->
            val chiave = (if (mostraimmagini) "1" else "0") + pagina.hashCode()
            if (web.tag == chiave) return@AndroidView
            web.tag = chiave
            web.settings.blockNetworkImage = !mostraimmagini
            web.settings.blockNetworkLoads = !mostraimmagini
            if (web.width > 0) {
                // Base URL null: relative links and resources in the message have no origin to
                // resolve against.
                web.loadDataWithBaseURL(null, pagina, "text/html", "UTF-8", null)
            } else {
                // larghezza non ancora misurata: carica al primo layout
                web.addOnLayoutChangeListener(LayoutChangeListener(web, Ref.ObjectRef<String?>().apply { element = chiave }, pagina))
            }
        }
    )
}

/**
 * Reading screen for one message id. It loads the message from the archive and marks it read. It
 * downloads the body if it is missing and offers reply, forward, move, delete, print, flag, spam,
 * source and header actions. It also lets the user step to the adjacent messages with the top-bar
 * arrows or by swiping.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun schermataletturafnz(messaggioid: Long) {
    // Used to read the per-account image setting and to find the Activity for printing.
    val contesto = LocalContext.current
    // Kept as a MutableState object so it can be handed to GestoSwipeHandler, while versione below
    // delegates to it. Each increment recomputes the remembered message and its neighbours, and
    // restarts the body-download effect.
    val statoVersione = remember { mutableStateOf(0) }
    var versione by statoVersione
    // Holds the text shown in place of the download placeholder after a failed or empty download.
    var errore by remember { mutableStateOf("") }
    var menuSposta by remember { mutableStateOf(false) }
    var menuAltro by remember { mutableStateOf(false) }
    // True while the delete confirmation dialog is shown; it is set only when
    // glorichiedeconfermaelimina is on.
    var dialogoElimina by remember { mutableStateOf(false) }
    // Not keyed on the id: an open source window stays open on the next message and, its text
    // being reset, loads that message's source.
    var mostrasorgente by remember { mutableStateOf(false) }
    // Keyed on the id so source, header text and the header panel reset when moving to another
    // message.
    val statoSorgente = remember(messaggioid) { mutableStateOf("") }
    val sorgente by statoSorgente
    var caricandosorgente by remember { mutableStateOf(false) }
    // Keyed on the id, so the header group starts collapsed on every message.
    var gruppoEspanso by remember(messaggioid) { mutableStateOf(false) }
    var mostraheader by remember(messaggioid) { mutableStateOf(false) }
    // Handed as a state object to ScaricaHeaderLambda, which is the only place in this code that
    // can give headercompleti a value.
    val statoHeader = remember(messaggioid) { mutableStateOf("") }
    val headercompleti by statoHeader
    var caricandoheader by remember(messaggioid) { mutableStateOf(false) }

    // gloaggiornamento is a key so changes from elsewhere in the app reload the message; versione
    // reloads it after local changes.
    val messaggio = remember(messaggioid, versione, gloaggiornamento) {
        // May return null, for example when the message has been removed from the archive. The
        // Scaffold content then shows only the not-found text.
        messaggioperidfnz(archiviofnz(), messaggioid)
    }
    // ogni messaggio eredita l'impostazione del conto di appartenenza
    var mostraImmagini by remember(messaggioid) {
        // Keyed only on messaggioid, so a versione bump after a download does not undo a tap on
        // the image button. The account id falls back to 0 when the message is missing.
        mutableStateOf(leggibooldoppiofnz(contesto, "mostraimmagini", glomostraimmagini, messaggio?.contoid ?: 0L))
    }
    // true asks for the next message, shown as the down arrow. Keying on messaggio?.id rather than
    // messaggioid means a missing message yields no neighbours.
    val adiacenteSucc = remember(messaggio?.id, versione, gloaggiornamento) {
        messaggio?.let { messaggioadiacentefnz(it, true) }
    }
    // false asks for the previous message, used by the up arrow and by the swipe handler.
    val adiacentePrec = remember(messaggio?.id, versione, gloaggiornamento) {
        messaggio?.let { messaggioadiacentefnz(it, false) }
    }

    // Also keyed on versione: after a download that stored the body versione++ runs this again, and
    // it stops once the stored message has scaricato set.
    LaunchedEffect(messaggioid, versione) {
        // messaggio non presente in archivio: niente da fare
        val m = messaggioperidfnz(archiviofnz(), messaggioid) ?: return@LaunchedEffect
        // The message is re-read from the archive here rather than taken from the remembered
        // value, so letto and scaricato reflect the latest stored state.
        if (!m.letto) segnalalettofnz(m, true)
        if (!m.scaricato) {
            try {
                // The download runs on the IO dispatcher. The message is passed to the lambda
                // wrapped in a Ref.ObjectRef.
                withContext(Dispatchers.IO, ScaricaCorpoLambda(Ref.ObjectRef<Messaggio>().apply { element = m }))
                // versione is bumped only when the body was stored; when nothing was (the message is
                // gone from the server) or on failure, the error text replaces the download placeholder.
                if (messaggioperidfnz(archiviofnz(), messaggioid)?.scaricato == true) versione++
                else errore = "Elemento non piu' presente sul server."
            } catch (ex: CancellationException) {
                // A download cut short because the message or versione changed is not an error: the
                // restarted effect downloads again.
                throw ex
            } catch (ex: Exception) {
                // Turns the exception into the user-facing text shown at the top of the body
                // column.
                errore = traducierrorefnz(ex)
            }
        }
    }

    // la sorgente si scarica solo quando viene mostrata e non e' ancora stata caricata
    LaunchedEffect(mostrasorgente, messaggioid) {
        // An empty text counts as not loaded, so an empty result is fetched again when the source
        // is reopened.
        if (mostrasorgente && sorgente.isEmpty() && messaggio != null) {
            // Drives the loading line shown as the source window's second text argument.
            caricandosorgente = true
            try {
                // ScaricaSorgenteLambda receives statoSorgente itself and writes the fetched text
                // into it. Because statoSorgente is keyed on the id, a result lands only in the
                // current message's state.
                withContext(Dispatchers.IO, ScaricaSorgenteLambda(Ref.ObjectRef<Messaggio>().apply { element = messaggio }, statoSorgente))
            } finally {
                // finally clears the loading flag even if the fetch throws.
                caricandosorgente = false
            }
        }
    }

    // idem per gli header completi
    LaunchedEffect(mostraheader, messaggioid) {
        // Same pattern as the source fetch. An empty result counts as not loaded, so hiding and
        // showing the headers fetches them again.
        if (mostraheader && headercompleti.isEmpty() && messaggio != null) {
            caricandoheader = true
            try {
                withContext(Dispatchers.IO, ScaricaHeaderLambda(Ref.ObjectRef<Messaggio>().apply { element = messaggio }, statoHeader))
            } finally {
                caricandoheader = false
            }
        }
    }

    // Both arrows are disabled when there is no neighbour in that direction. A tap resets versione
    // to 0 and swaps the current screen for the neighbour's reading screen through sostituiscifnz.
    Scaffold(topBar = {
        TopAppBar(title = {}, navigationIcon = {
            TextButton(onClick = { indietrofnz() }) { Text("←") }
        }, actions = {
            TextButton(
                onClick = {
                    adiacenteSucc?.let { versione = 0; sostituiscifnz(Schermata.Lettura(it.id)) }
                },
                enabled = adiacenteSucc != null
            ) { Text("▼") }
            TextButton(
                onClick = {
                    adiacentePrec?.let { versione = 0; sostituiscifnz(Schermata.Lettura(it.id)) }
                },
                enabled = adiacentePrec != null
            ) { Text("▲") }
        })
    }) { margini ->
        val m = messaggio
        // With no message only the top bar and this text are shown.
        if (m == null) {
            // padding(margini) keeps the text below the top bar.
            Text("Messaggio non trovato.", modifier = Modifier.padding(margini).padding(16.dp))
            return@Scaffold
        }

        // Shared by the direct button, the Altro item and the dialog; it closes the dialog before
        // leaving the screen.
        fun eseguieliminafnz() {
            // Clears the flag before leaving, so the dialog is not left marked open.
            dialogoElimina = false
            eliminamessaggioserverfnz(m)
            indietrofnz()
        }

        // The column holds the header group, then the action row, then the body area, which takes
        // the remaining height.
        Column(modifier = Modifier.padding(margini).fillMaxSize()) {
            Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
                // The subject, or "(senza oggetto)" when it is empty, is the always-visible title.
                // The sender, recipients, date and header toggle appear only while gruppoEspanso
                // is true.
                gruppofisarmonicafnz(
                    m.oggetto.ifEmpty { "(senza oggetto)" },
                    gruppoEspanso,
                    { gruppoEspanso = !gruppoEspanso }
                ) {
                    Text("Da: ${m.mittente}")
                    Text("A: ${m.destinatari}")
                    if (m.cc.isNotEmpty()) Text("Cc: ${m.cc}")
                    Text(formatadatalungafnz(m.dataora))
                    // Toggling mostraheader restarts the header LaunchedEffect, which fetches the
                    // headers only when they are not loaded yet.
                    TextButton(onClick = { mostraheader = !mostraheader }) {
                        Text(if (mostraheader) "Nascondi header completi" else "Mostra header completi")
                    }
                    if (mostraheader) {
                        // The loading line and the header text are separate checks, so old text
                        // and the loading line are never both present for a fresh fetch.
                        if (caricandoheader) Text("Recupero dal server in corso...", fontSize = 11.sp)
                        // The height cap together with verticalScroll lets long header blocks
                        // scroll inside the group instead of pushing the body off screen.
                        if (headercompleti.isNotEmpty()) Text(
                            headercompleti,
                            fontSize = 10.sp,
                            color = glocoloretesto,
                            modifier = Modifier
                                .heightIn(max = 220.dp)
                                .verticalScroll(rememberScrollState())
                                .padding(bottom = 6.dp)
                        )
                    }
                }
            }
            // Padding shared by all direct buttons, tighter than the default so more of them fit
            // in the row.
            val spaziatura = PaddingValues(horizontal = 6.dp, vertical = 8.dp)
            // The inner row takes the leftover width and scrolls horizontally, which keeps Altro
            // pinned at the right edge however many direct buttons are set.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // pulsanti diretti scelti nelle impostazioni, scorrevoli in orizzontale
                Row(
                    modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each of rispondi, inoltra, sposta and elimina is checked here and checked
                    // again, negated, in the Altro menu. Each of these four actions therefore
                    // appears in exactly one of the two places.
                    if (azionedirettafnz("rispondi", glopulsantidirettilettura)) {
                        TextButton(
                            onClick = { vaifnz(Schermata.Scrivi(preparabozzafnz(m, "RISPONDI"))) },
                            contentPadding = spaziatura
                        ) { Text("Rispondi") }
                    }
                    if (azionedirettafnz("inoltra", glopulsantidirettilettura)) {
                        TextButton(
                            onClick = { vaifnz(Schermata.Scrivi(preparabozzafnz(m, "INOLTRA"))) },
                            contentPadding = spaziatura
                        ) { Text("Inoltra") }
                    }
                    // The Box anchors the Sposta dropdown next to the button. The menu is composed
                    // even when the button is hidden.
                    Box {
                        if (azionedirettafnz("sposta", glopulsantidirettilettura)) {
                            TextButton(onClick = { menuSposta = true }, contentPadding = spaziatura) { Text("Sposta") }
                        }
                        DropdownMenu(expanded = menuSposta, onDismissRequest = { menuSposta = false }) {
                            // Lists only the folders of the message's own account, read from the
                            // archive each time the menu is composed.
                            for (c in elencacartellefnz(archiviofnz(), m.contoid)) {
                                // The TUTTI folder and the current folder are not move targets.
                                if (c.tipo == "TUTTI" || c.id == m.cartellaid) continue
                                // After the move the screen is left, since the message no longer
                                // belongs to the folder being read.
                                DropdownMenuItem(text = { Text(c.nomevisibile) }, onClick = {
                                    menuSposta = false
                                    spostamessaggiofnz(m, c)
                                    indietrofnz()
                                })
                            }
                        }
                    }
                    // With glorichiedeconfermaelimina on, the dialog runs the deletion; otherwise
                    // it happens at once.
                    if (azionedirettafnz("elimina", glopulsantidirettilettura)) {
                        TextButton(
                            onClick = {
                                if (glorichiedeconfermaelimina) dialogoElimina = true else eseguieliminafnz()
                            },
                            contentPadding = spaziatura
                        ) { Text("Elimina") }
                    }
                }
                // The Altro button is always shown.
                Box {
                    // menu Altro: le azioni non mostrate come pulsanti diretti, piu' quelle sempre nel menu
                    TextButton(onClick = { menuAltro = true }) { Text("Altro") }
                    DropdownMenu(expanded = menuAltro, onDismissRequest = { menuAltro = false }) {
                        if (!azionedirettafnz("rispondi", glopulsantidirettilettura)) DropdownMenuItem(text = { Text("Rispondi") }, onClick = {
                            menuAltro = false; vaifnz(Schermata.Scrivi(preparabozzafnz(m, "RISPONDI")))
                        })
                        if (!azionedirettafnz("inoltra", glopulsantidirettilettura)) DropdownMenuItem(text = { Text("Inoltra") }, onClick = {
                            menuAltro = false; vaifnz(Schermata.Scrivi(preparabozzafnz(m, "INOLTRA")))
                        })
                        // The Sposta DropdownMenu is composed even when its direct button is
                        // hidden, so this item can open it from here.
                        if (!azionedirettafnz("sposta", glopulsantidirettilettura)) DropdownMenuItem(text = { Text("Sposta") }, onClick = {
                            menuAltro = false; menuSposta = true
                        })
                        if (!azionedirettafnz("elimina", glopulsantidirettilettura)) DropdownMenuItem(text = { Text("Elimina") }, onClick = {
                            menuAltro = false
                            if (glorichiedeconfermaelimina) dialogoElimina = true else eseguieliminafnz()
                        })
                        // Reply-all is always in the menu and never a direct button.
                        DropdownMenuItem(text = { Text("Rispondi a tutti") }, onClick = {
                            menuAltro = false; vaifnz(Schermata.Scrivi(preparabozzafnz(m, "RISPONDITUTTI")))
                        })
                        // When attivitafnz returns null, the tap only closes the menu.
                        DropdownMenuItem(text = { Text("Stampa") }, onClick = {
                            menuAltro = false
                            // la stampa richiede la Activity che ospita la schermata
                            val attivita = attivitafnz(contesto)
                            if (attivita != null) {
                                // Prints with the current image and header choices of this screen.
                                stampamessaggifnz(attivita, listOf(m.id), mostraImmagini, mostraheader)
                            }
                        })
                        // The icon and label reflect the flag state at the last load. After the
                        // toggle, versione++ reloads the message so both switch to the new state.
                        DropdownMenuItem(text = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                iconacontrassegnofnz(16.dp, glocoloretesto, m.contrassegnato)
                                Spacer(Modifier.width(6.dp))
                                Text(if (m.contrassegnato) "Togli contrassegno" else "Contrassegna")
                            }
                        }, onClick = {
                            menuAltro = false
                            segnalacontrassegnofnz(m, !m.contrassegnato)
                            versione++
                        })
                        // The screen is left right away. If it stayed, the next versione change
                        // would rerun the first effect, which marks the message read again.
                        DropdownMenuItem(text = { Text("Segna come non letto") }, onClick = {
                            menuAltro = false
                            segnalalettofnz(m, false)
                            indietrofnz()
                        })
                        // The label comes from etichettaspamfnz on a one-item list, so the wording
                        // depends on this message.
                        DropdownMenuItem(text = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                iconaspamfnz(16.dp, glocoloretesto)
                                Spacer(Modifier.width(6.dp))
                                Text(etichettaspamfnz(listOf(m)))
                            }
                        }, onClick = {
                            menuAltro = false
                            azionespamfnz(m)
                            indietrofnz()
                        })
                        // Setting the flag opens the source window below and starts the source
                        // fetch effect.
                        DropdownMenuItem(text = { Text("Mostra sorgente") }, onClick = {
                            menuAltro = false
                            mostrasorgente = true
                        })
                    }
                }
            }
            // pointerInput restarts when the message or either neighbour id changes. The handler
            // therefore always holds the current neighbours, and it also holds the versione state.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    // scorrimento orizzontale verso i messaggi adiacenti
                    .pointerInput(m.id, adiacenteSucc?.id, adiacentePrec?.id, block = GestoSwipeHandler(
                        Ref.ObjectRef<Messaggio?>().apply { element = adiacenteSucc },
                        Ref.ObjectRef<Messaggio?>().apply { element = adiacentePrec }, statoVersione))
            ) {
                // Shown above the body, whether or not the body was downloaded.
                if (errore.isNotEmpty()) Text(errore, modifier = Modifier.padding(14.dp))
                // Offered only for HTML bodies; plain text loads no remote images.
                if (m.corpohtml.isNotEmpty() && !mostraImmagini) {
                    // Setting this changes the WebView key from a leading "0" to "1". The page
                    // then reloads with network images and loads allowed, and the button
                    // disappears.
                    TextButton(onClick = { mostraImmagini = true }) {
                        Text("Questo messaggio contiene immagini: tocca per scaricarle")
                    }
                }
                pulsantilinkcrealinkfnz(m)
                // The WebView appears only after the body is downloaded; while an error is shown
                // the download placeholder is hidden.
                if (m.scaricato) {
                    // The page is rebuilt on every recomposition. webvisualizzatorefnz compares
                    // its key, so it reloads only when the text or the image choice changed.
                    webvisualizzatorefnz(preparahtmlfnz(m), mostraImmagini, Modifier.weight(1f).fillMaxWidth())
                } else {
                    // When a download error is present, only the error text is shown and this
                    // placeholder is hidden.
                    if (errore.isEmpty()) Text("Scarico del messaggio...", modifier = Modifier.padding(14.dp))
                }
                // Received attachments are listed after the body, even while the body is still
                // downloading.
                sezioneallegatiricevutifnz(m)
            }
        }
        // Confirming runs eseguieliminafnz, which clears the flag before leaving. Dismissing or
        // Annulla only clears the flag.
        if (dialogoElimina) {
            dialogoconfermafnz(
                "Elimina",
                "Eliminare questo messaggio? Viene spostato nel Cestino, se presente.",
                "Elimina",
                "Annulla",
                { eseguieliminafnz() },
                { dialogoElimina = false },
                true
            )
        }
        if (mostrasorgente) {
            // The second argument shows the loading line while the fetch runs and is empty
            // afterwards. Both the X button and dismissal close the window by clearing
            // mostrasorgente.
            finestraruolifnz(
                "Sorgente mail",
                if (caricandosorgente) "Recupero dal server in corso..." else "",
                listOf(PulsanteDialogo("X", "annulla") { mostrasorgente = false }),
                { mostrasorgente = false },
                true
            ) {
                // The text is capped at 380dp and scrolls vertically, so a long raw source stays
                // inside the window.
                if (sorgente.isNotEmpty()) Text(
                    sorgente,
                    fontSize = 11.sp,
                    color = glocoloretesto,
                    modifier = Modifier
                        .heightIn(max = 380.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = 10.dp)
                )
            }
        }
    }
}
