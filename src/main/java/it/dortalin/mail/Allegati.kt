/*
 * Handles attachments in two directions. Received attachments are fetched over IMAP into one
 * directory per message, then previewed, opened, saved or forwarded. Draft attachments come from
 * the picker, the camera or outside callers, and are checked one at a time against the account's
 * size limit. Files over the limit, or ones the user chooses to send that way, go to the CreaLink
 * page instead: their names wait in the draft until a copied CreaLink link turns up on the
 * clipboard and is inserted. The shared draft lists codaesterna, allegati and inattesalink,
 * together with gloultimolinkproposto, carry state between these functions and across
 * recompositions.
 */
package it.dortalin.mail

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Last clipboard text that was proposed, whether accepted or ignored.
 */
var gloultimolinkproposto = ""

/**
 * Adds each URI, in order, to the draft's external queue and shows nothing.
 * sezioneallegatibozzafnz later moves these entries into its own queue and asks about each one. An
 * empty list adds nothing.
 */
fun aggiungiurifnz(ctx: Context, b: Bozza, uris: List<Uri>) {
    for (uri in uris) b.codaesterna.add(leggiinfofilefnz(ctx, uri))
}

// --- logica allegati e download ---
// Dimensione stimata dell'allegato una volta codificato nella mail (+37%).
fun pesomailfnz(dimensione: Long): Long = dimensione * 137L / 100L

/**
 * Returns the byte limit used when adding draft attachments. A positive stored limit is used as it
 * is. Such a limit may come from the probe in sezioneallegatibozzafnz. Otherwise the default for
 * the account's SMTP host applies.
 */
fun limitebytescontofnz(a: Account): Long {
    // Without a stored limit, the host threshold is in MiB. For example, 25 gives 26214400 bytes.
    return if (a.limiteallegati > 0) a.limiteallegati else sogliapredefinitafnz(a.smtphost) * 1024L * 1024L
}

/**
 * An unset or unparsable CreaLink URL gives an empty host, which turns off link detection and link
 * buttons.
 */
fun hostcrealinkfnz(): String = try { Uri.parse(glourlcrealink).host ?: "" } catch (_: Exception) { "" }

/**
 * Returns true when at least one http or https URL in the text has the CreaLink host, compared
 * ignoring case. With no configured host it returns false before scanning.
 */
fun eunlinkcrealinkfnz(testo: String): Boolean {
    val host = hostcrealinkfnz()
    if (host.isEmpty()) return false
    // A URL ends at whitespace, quotes or angle brackets, so links inside HTML attributes stop at
    // the closing quote.
    val regex = Regex("""https?://[^\s"'<>]+""")
    // A URL that fails to parse counts as having an empty host. Since host is known to be
    // non-empty here, such a URL never matches.
    return regex.findAll(testo).any { m -> (try { Uri.parse(m.value).host ?: "" } catch (_: Exception) { "" }).equals(host, ignoreCase = true) }
}

/**
 * Opens the configured CreaLink URL in whatever app handles it. FLAG_ACTIVITY_NEW_TASK lets the
 * call work from a non-activity context. A missing handler or a bad URL is swallowed, so the
 * button then does nothing visible.
 */
fun apricrealinkfnz(ctx: Context) {
    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(glourlcrealink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
}

/**
 * Returns a local file with the attachment's content and downloads it only when no cached copy
 * exists. It blocks on network and disk, which is why callers run it on Dispatchers.IO. A missing
 * account or folder throws IllegalStateException. Mail and IO errors propagate after the
 * connection is closed in finally.
 */
fun scaricaallegatofnz(m: Messaggio, al: Allegato): java.io.File {
    // A local copy that still exists is reused without connecting to the server.
    if (al.percorsolocale.isNotEmpty() && java.io.File(al.percorsolocale).exists()) return java.io.File(al.percorsolocale)
    val db = archiviofnz()
    val account = contoperidfnz(db, m.contoid) ?: throw IllegalStateException("Account non trovato")
    val cartella = cartellaperidfnz(db, m.cartellaid) ?: throw IllegalStateException("Cartella non trovata")
    var store: jakarta.mail.Store? = null
    var cartellaimap: org.eclipse.angus.mail.imap.IMAPFolder? = null
    try {
        store = connettiimapfnz(account, passwordcontofnz(account))
        // The folder is looked up by its server name stored in cartella.nome. The cast to
        // IMAPFolder gives access to getMessageByUID.
        cartellaimap = store.getFolder(cartella.nome) as org.eclipse.angus.mail.imap.IMAPFolder
        // Opened read-only, so downloading does not change the message on the server.
        cartellaimap.open(jakarta.mail.Folder.READ_ONLY)
        // A missing UID becomes MessageRemovedException, so callers get a mail error rather than
        // null.
        val msg = cartellaimap.getMessageByUID(m.uid) ?: throw jakarta.mail.MessageRemovedException()
        var parte: jakarta.mail.Part = msg
        // Dot-separated part indices into nested multiparts. For example, "1.0" is body part 1 of
        // the message, then part 0 inside it. An empty path means the message itself.
        if (al.percorsoparte.isNotEmpty()) for (n in al.percorsoparte.split('.')) {
            // Each step treats the current part as a multipart. A non-numeric segment, an index
            // out of range or a part that is not a multipart throws, and the download stops.
            val mp = parte.content as jakarta.mail.Multipart
            parte = mp.getBodyPart(n.toInt())
        }
        // One directory per message, so attachments with the same name in different messages do
        // not overwrite each other.
        val dir = java.io.File(gloappcontext!!.filesDir, "allegati/${m.id}")
        dir.mkdirs()
        // Characters not allowed in file names become "_". For example, "a/b:c.pdf" becomes
        // "a_b_c.pdf".
        val nome = al.nome.replace(Regex("""[\\/:*?"<>|]"""), "_")
        val file = java.io.File(dir, nome)
        // Copies the part's content stream into the file and replaces any earlier file with the
        // same name in this message's directory. Both streams are closed even when the copy fails.
        parte.inputStream.use { input -> file.outputStream().use { output -> input.copyTo(output) } }
        // The path is saved both in the archive and on the object, so later calls take the cached
        // branch.
        impostapercorsoallegatofnz(db, al.id, file.absolutePath)
        al.percorsolocale = file.absolutePath
        return file
    } finally {
        // Folder closed without expunge. Close errors are ignored so they do not hide an earlier
        // exception.
        try { cartellaimap?.close(false) } catch (_: Exception) {}
        try { store?.close() } catch (_: Exception) {}
    }
}

/**
 * The authority must match the FileProvider declared for the app, or getUriForFile throws.
 */
fun urifilefnz(ctx: Context, file: java.io.File): Uri = androidx.core.content.FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)

/**
 * Copies every stored attachment of message messaggioid into draft b. Each one is downloaded, or
 * reused from cache, on IO and added by FileProvider URI with its original name and MIME type. An
 * unknown message id returns before anything is added. It suspends, so it must be called from a
 * coroutine.
 */
suspend fun importaallegatioriginalefnz(ctx: Context, b: Bozza, messaggioid: Long) {
    val m = messaggioperidfnz(archiviofnz(), messaggioid) ?: return
    for (al in elencaallegatifnz(archiviofnz(), messaggioid)) {
        try {
            // An attachment that fails is logged and skipped; the others are still imported.
            val file = withContext(Dispatchers.IO) { scaricaallegatofnz(m, al) }
            // The size recorded is the length of the file on disk, not the size stored with the
            // attachment.
            b.allegati.add(AllegatoBozza(urifilefnz(ctx, file).toString(), al.nome, al.tipomime, file.length()))
        } catch (e: Exception) {
            registralogfnz("importaallegatioriginalefnz", al.nome, "errore", e.javaClass.simpleName)
        }
    }
}

/**
 * Shows the received attachments of message m, with preview, open, save and forward buttons for
 * each one. It renders nothing when there are none. Every action goes through scarica, so the file
 * is downloaded or reused before the action runs. A failure shows as a single translated error
 * line above the list.
 */
@Composable
fun sezioneallegatiricevutifnz(m: Messaggio) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list is read again from the archive when the message id or gloaggiornamento changes, so
    // attachments stored later appear after an update.
    val allegati = remember(m.id, gloaggiornamento) { elencaallegatifnz(archiviofnz(), m.id) }
    var errore by remember { mutableStateOf("") }
    var filedaSalvare by remember { mutableStateOf<java.io.File?>(null) }
    // The file to save is held in state while the document picker is open. It is cleared even when
    // the user cancels (uri null).
    val salva = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val file = filedaSalvare
        // Nothing is written when the picker was cancelled or no file was pending. A null output
        // stream from the resolver is skipped by the safe call.
        if (uri != null && file != null) {
            try {
                context.contentResolver.openOutputStream(uri)?.use { out ->
                    file.inputStream().use { input ->
                        input.copyTo(out)
                    }
                }
            } catch (e: Exception) {
                errore = traducierrorefnz(e)
            }
        }
        filedaSalvare = null
    }
    // Holds the downloaded image being previewed. A non-null value shows the preview dialog below,
    // and closing the dialog sets it back to null.
    var filedaAnteprima by remember { mutableStateOf<java.io.File?>(null) }

    // Clears the previous error, downloads on IO, then runs the callback back in the composition
    // scope.
    fun scarica(al: Allegato, dopo: (java.io.File) -> Unit) {
        errore = ""
        // The coroutine belongs to the composition's scope, so a download still running is
        // cancelled if this section leaves the composition.
        scope.launch {
            try {
                val file = withContext(Dispatchers.IO) { scaricaallegatofnz(m, al) }
                dopo(file)
            } catch (e: Exception) {
                errore = traducierrorefnz(e)
            }
        }
    }
    // The early return comes after the state and the save launcher have been remembered, so they
    // are set up even when there is nothing to show.
    if (allegati.isEmpty()) return
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Text("Allegati (${allegati.size})")
        if (errore.isNotEmpty()) Text(errore)
        for (al in allegati) {
            Column(modifier = Modifier.padding(vertical = 2.dp)) {
                Text("${al.nome} - ${formatadimensionefnz(al.dimensione)}")
                Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                    // Only image types get a preview. If decoding fails, the dialog shows a
                    // fallback text.
                    if (al.tipomime.startsWith("image/")) TextButton(onClick = { scarica(al) { filedaAnteprima = it } }) {
                        Text("Anteprima")
                    }
                    // Opens the file in an external viewer through its content URI. The read grant
                    // lets that app read the FileProvider file, and the MIME type from the message
                    // decides which apps can handle it.
                    TextButton(onClick = {
                        scarica(al) { file ->
                            val intent = Intent(Intent.ACTION_VIEW).apply {
                                setDataAndType(urifilefnz(context, file), al.tipomime)
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            try {
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                errore = "Nessuna app puo' aprire questo file."
                            }
                        }
                    }) { Text("Apri") }
                    // Saving downloads first, then remembers the file and opens the
                    // create-document picker with the attachment name as the suggested title. The
                    // actual copy happens in the launcher callback above.
                    TextButton(onClick = {
                        scarica(al) { file ->
                            filedaSalvare = file
                            salva.launch(al.nome)
                        }
                    }) { Text("Salva") }
                    // Forwarding creates a new draft for the same account with this attachment
                    // already in it, then navigates to the compose screen.
                    TextButton(onClick = {
                        scarica(al) { file ->
                            val b = nuovabozzafnz(m.contoid)
                            b.allegati.add(AllegatoBozza(urifilefnz(context, file).toString(), al.nome, al.tipomime, file.length()))
                            vaifnz(Schermata.Scrivi(b))
                        }
                    }) { Text("Inoltra") }
                }
            }
        }
    }
    // The bitmap is decoded once per file thanks to remember. decodeFile returns null for data it
    // cannot decode.
    filedaAnteprima?.let { file ->
        val bmp = remember(file) { BitmapFactory.decodeFile(file.absolutePath) }
        finestraruolifnz(titolo = "", messaggio = "", pulsanti = listOf(PulsanteDialogo("X", "annulla") { filedaAnteprima = null }), alindietro = { filedaAnteprima = null }, contenutoextra = {
            if (bmp != null) Image(bitmap = bmp.asImageBitmap(), contentDescription = "Anteprima allegato") else Text("Anteprima non disponibile.", color = glocoloretesto)
        })
    }
}

/**
 * Shows one button per distinct CreaLink URL found in the message's plain and HTML bodies, up to
 * three. Each button opens its URL. Nothing is shown when no CreaLink host is configured.
 */
@Composable
fun pulsantilinkcrealinkfnz(m: Messaggio) {
    val context = LocalContext.current
    val host = hostcrealinkfnz()
    if (host.isEmpty()) return
    // The URLs are recomputed only when the message or its scaricato flag changes, so body text
    // filled in later is scanned again.
    val link = remember(m.id, m.scaricato) {
        val regex = Regex("""https?://[^\s"'<>]+""")
        val testo = m.corpotesto + " " + m.corpohtml
        regex.findAll(testo)
            .filter { (try { Uri.parse(it.value).host ?: "" } catch (_: Exception) { "" }).equals(host, ignoreCase = true) }
            .map { it.value.trimEnd('.', ',', ')') }
            .toSet()
            .take(3)
    }
    for (url in link) {
        TextButton(onClick = {
            try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
        }) { Text("Apri link CreaLink") }
    }
}

// --- allegati in bozza e copia-in ---
fun leggiinfofilefnz(ctx: Context, uri: Uri): AllegatoBozza {
    // Defaults used when the provider gives no name or size.
    var nome = "file"
    var dimensione = 0L
    try {
        // Reads the display name and size from the first row the provider returns. Any failure,
        // including a permission error, leaves the defaults in place.
        ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val iNome = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val iSize = c.getColumnIndex(OpenableColumns.SIZE)
                if (iNome >= 0) nome = c.getString(iNome) ?: nome
                if (iSize >= 0 && !c.isNull(iSize)) dimensione = c.getLong(iSize)
            }
        }
    } catch (_: Exception) { }
    // Falls back to a generic binary type when the provider reports none.
    val tipo = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
    // The URI string is kept as the attachment's source. The name and size are what the provider
    // reported at the moment of picking.
    return AllegatoBozza(uri.toString(), nome, tipo, dimensione)
}

/**
 * Draft attachment area. It has buttons to pick files, take a photo or open CreaLink, lists of
 * attached files and of names waiting for a link, a dialog for each new file, and a prompt to
 * insert a copied CreaLink link through inseriscitesto. Files from the picker, the camera and
 * codaesterna all enter coda first. They reach b.allegati only through the dialog.
 */
@Composable
fun sezioneallegatibozzafnz(b: Bozza, conto: Account, inseriscitesto: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Local queue of files awaiting a decision. It lives only as long as this composable, whereas
    // b.codaesterna belongs to the draft.
    val coda = remember { mutableStateListOf<AllegatoBozza>() }
    // Target URI for the camera. It is set just before launch and cleared in the result callback.
    var fotoUri by remember { mutableStateOf<Uri?>(null) }
    // Moves files queued from outside (aggiungiurifnz) into the local queue and empties the shared
    // list. The effect reruns when the size changes; after the clear, the size is 0 and nothing
    // more happens.
    LaunchedEffect(b.codaesterna.size) {
        if (b.codaesterna.isNotEmpty()) {
            coda.addAll(b.codaesterna)
            b.codaesterna.clear()
        }
    }
    var linkProposto by remember { mutableStateOf("") }
    val finestra = LocalWindowInfo.current
    // Each picked document becomes a queued AllegatoBozza. Cancelling gives an empty list, which
    // adds nothing.
    val allega = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        for (uri in uris) {
            coda.add(leggiinfofilefnz(context, uri))
        }
    }
    // The photo is queued only when the camera reports success. fotoUri is cleared in every case,
    // so an old URI is never reused.
    val fotoCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = fotoUri
        if (ok && uri != null) coda.add(leggiinfofilefnz(context, uri))
        fotoUri = null
    }
    // A limit of 0 means it is not yet known. It is probed once per account, and saved only when
    // the test reports no error and a positive size.
    LaunchedEffect(conto.id) {
        if (conto.limiteallegati == 0L) {
            val password = withContext(Dispatchers.IO) { passwordcontofnz(conto) }
            val test = testaconnessionefnz(conto, password)
            // Only a null first element together with a positive second element is stored. conto
            // is also updated in memory, so limitebytescontofnz sees the new limit without
            // rereading the account.
            if (test.first == null && test.second > 0) {
                conto.limiteallegati = test.second
                impostalimiteallegatifnz(archiviofnz(), conto.id, test.second)
            }
        }
    }
    // Checks the clipboard whenever the window regains focus, for example on returning from the
    // CreaLink page with a copied link.
    LaunchedEffect(finestra.isWindowFocused) {
        if (finestra.isWindowFocused) {
            try {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Only the first clip item is read, converted to text and trimmed. An empty
                // clipboard gives an empty string, and any error, such as denied clipboard access,
                // is ignored.
                val testo = cm.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()?.trim()
                    ?: ""
                // Proposes the text only if it holds a CreaLink link, differs from the last one
                // proposed, and is not already in the body.
                if (testo.isNotEmpty() && testo != gloultimolinkproposto && eunlinkcrealinkfnz(testo) && !b.testo.contains(testo)) {
                    linkProposto = testo
                }
            } catch (_: Exception) {
            }
        }
    }
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            // Opens the system picker for any MIME type, with several files allowed at once.
            TextButton(onClick = { allega.launch(arrayOf("*/*")) }) { Text("Allega") }
            TextButton(onClick = {
                try {
                    val dir = java.io.File(context.cacheDir, "foto")
                    dir.mkdirs()
                    // Timestamped name in the cache, so each shot gets its own file.
                    val f = java.io.File(dir, "foto${System.currentTimeMillis()}.jpg")
                    // The camera app writes into this FileProvider URI, so the file does not need
                    // to exist before launch.
                    val uri = urifilefnz(context, f)
                    // Kept so the camera result callback knows which file was written.
                    fotoUri = uri
                    fotoCamera.launch(uri)
                } catch (e: Exception) {
                    registralogfnz("sezioneallegatibozzafnz", "fotocamera", "errore", e.javaClass.simpleName)
                }
            }) { Text("Foto") }
            TextButton(onClick = { apricrealinkfnz(context) }) { Text("CreaLink") }
        }
        // Loops over a copy, because "Rimuovi" changes the list during the loop.
        for (al in b.allegati.toList()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${al.nome} - ${formatadimensionefnz(al.dimensione)}", modifier = Modifier.weight(1f))
                TextButton(onClick = { b.allegati.remove(al) }) { Text("Rimuovi") }
            }
        }
        // Names waiting for a CreaLink link are listed the same way. Removing one only drops the
        // reminder; no file is touched.
        for (n in b.inattesalink.toList()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("In attesa del link CreaLink: $n", modifier = Modifier.weight(1f))
                TextButton(onClick = { b.inattesalink.remove(n) }) { Text("Rimuovi") }
            }
        }
    }
    // Files are handled one at a time from the head of the queue. Every dialog choice, including
    // dismissal, removes the head, and the next recomposition shows the following file.
    val primo = coda.firstOrNull()
    if (primo != null) {
        // Estimated size of the mail: encoded sizes of the current attachments plus the body
        // length, which counts characters as bytes. A file of unknown size (0) adds nothing to the
        // estimate.
        val totaleesistente = b.allegati.sumOf { pesomailfnz(it.dimensione) } + b.testo.length
        // Uses the probed limit once the effect above has stored it, and the host default until
        // then.
        val limite = limitebytescontofnz(conto)
        // Example: a 10 MiB file (10485760 bytes) counts as 14365491 bytes against the limit, on
        // top of what is already attached.
        if (totaleesistente + pesomailfnz(primo.dimensione) > limite) {
            // Over the limit, only CreaLink or cancel are offered, so the file cannot be attached
            // directly.
            finestraruolifnz(
                titolo = "File troppo grande per la casella",
                messaggio = "${primo.nome} (${formatadimensionefnz(primo.dimensione)}) supera il limite della casella (${formatadimensionefnz(limite)}). Verra' usato CreaLink: si apre la pagina, accedi, carica il file e copia il link; poi torna qui.",
                pulsanti = listOf(
                    PulsanteDialogo("Apri CreaLink", "conferma") {
                        // The file is not attached. Its name waits for a link, and the CreaLink
                        // page is opened for the upload.
                        b.inattesalink.add(primo.nome)
                        coda.removeAt(0)
                        apricrealinkfnz(context)
                    },
                    PulsanteDialogo("Annulla", "annulla") { coda.removeAt(0) }
                ),
                alindietro = { coda.removeAt(0) }
            )
        } else {
            // Within the limit, the user chooses between attaching the file, sending it through
            // CreaLink, or dropping it.
            finestraruolifnz(
                titolo = "Come inviare il file?",
                messaggio = "${primo.nome} (${formatadimensionefnz(primo.dimensione)})",
                pulsanti = listOf(
                    PulsanteDialogo("Allega", "conferma") { b.allegati.add(primo); coda.removeAt(0) },
                    PulsanteDialogo("Invia come link CreaLink", "secondario") {
                        b.inattesalink.add(primo.nome)
                        coda.removeAt(0)
                        apricrealinkfnz(context)
                    },
                    PulsanteDialogo("Annulla", "annulla") { coda.removeAt(0) }
                ),
                alindietro = { coda.removeAt(0) }
            )
        }
    }
    // Shown while a proposed link is pending. Both choices clear linkProposto, which closes the
    // dialog.
    if (linkProposto.isNotEmpty()) {
        dialogoconfermafnz(
            "Link CreaLink",
            "Inserire nella mail il link copiato?\n$linkProposto",
            "Inserisci nella mail",
            "Ignora",
            {
                inseriscitesto(linkProposto)
                // One inserted link covers every file waiting for a link.
                b.inattesalink.clear()
                // The accepted text is remembered globally, so the same clipboard content is not
                // proposed again on the next focus.
                gloultimolinkproposto = linkProposto
                linkProposto = ""
            },
            {
                // Ignoring also remembers the text, so it is not proposed again.
                gloultimolinkproposto = linkProposto
                linkProposto = ""
            },
        )
    }
}
