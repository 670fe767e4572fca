/*
 * Downloads a message by UID from IMAP and turns its MIME tree into stored body text, HTML,
 * preview and attachment records. It can also fetch the raw source or only the headers.
 * esplorapartefnz walks the tree depth-first and fills a RaccoltaCorpo with text, HTML, inline
 * images keyed by Content-ID and attachment descriptors. scaricacorpofnz then rewrites cid:
 * references and saves the result. Each download opens its own store and read-only folder and
 * closes both in finally, and scaricacorpirecentifnz batches downloads while publishing progress.
 */
package it.dortalin.mail

import android.util.Base64
import jakarta.mail.Folder
import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.Store
import jakarta.mail.internet.ContentType
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimePart
import jakarta.mail.internet.MimeUtility
import org.eclipse.angus.mail.imap.IMAPFolder
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.text.Charsets

// =====================================================================
// Esplorazione MIME: legge corpo, immagini inline, allegati
// =====================================================================
fun testopartefnz(p: Part): String {
    // Any content that is neither String nor InputStream yields an empty string.
    val contenuto = p.content
    // Streams are decoded as UTF-8 whatever charset the part declares.
    return when (contenuto) {
        is String -> contenuto
        is InputStream -> String(contenuto.readBytes(), Charsets.UTF_8)
        else -> ""
    }
}

/**
 * Each leaf ends in exactly one of four places: text, HTML, the inline image map or the attachment
 * list. Multipart containers only recurse.
 */
fun esplorapartefnz(p: Part, percorso: String, r: RaccoltaCorpo) {
    if (p.isMimeType("multipart/*")) {
        val mp = p.content as Multipart
        for (i in 0 until mp.count) {
            val sotto = mp.getBodyPart(i)
            // Paths are dot-joined child indices from the root, e.g. "0.1.2" for the third child
            // of the second child of the first part.
            val nuovo = if (percorso.isEmpty()) "$i" else "$percorso.$i"
            esplorapartefnz(sotto, nuovo, r)
        }
        return
    }
    val disposizione = p.disposition
    // If decoding fails, the raw encoded file name is used.
    val nome = try { p.fileName?.let { MimeUtility.decodeText(it) } } catch (_: Exception) { p.fileName }
    val eAllegato = disposizione?.equals(Part.ATTACHMENT, true) == true
    // Testo
    if (!eAllegato && nome == null && p.isMimeType("text/plain")) {
        r.testo.append(testopartefnz(p)); return
    }
    if (!eAllegato && nome == null && p.isMimeType("text/html")) {
        r.html.append(testopartefnz(p)); return
    }
    // An unparsable Content-Type falls back to application/octet-stream, so the part becomes a
    // generic attachment.
    val mime = try { ContentType(p.contentType).baseType.lowercase() } catch (_: Exception) { "application/octet-stream" }
    val cid = try { (p as? MimePart)?.contentID?.trim()?.removePrefix("<")?.removeSuffix(">") ?: "" } catch (_: Exception) { "" }
    // getSize returns -1 when the size is unknown, which fails the 1.. range below, so such images
    // are stored as attachments instead of inlined.
    val dim = p.size
    // Immagine inline (con CID, non marcata come allegato)
    if (!eAllegato && cid.isNotEmpty() && mime.startsWith("image/") && dim in 1..glolimiteimmagineinline) {
        val bytes = p.inputStream.use { it.readBytes() }
        r.immagini[cid] = "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        return
    }
    // Allegato vero e proprio
    val nomeFinale = nome ?: (if (mime == "message/rfc822") "messaggio.eml" else "allegato${r.allegati.size + 1}")
    // Only metadata and the MIME path are recorded here. The part's bytes are not read.
    r.allegati.add(Allegato(0L, 0L, nomeFinale, mime,
        dim.toLong(), percorso, ""))
}

fun htmlatestofnz(html: String): String =
    android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY).toString().take(400_000)

// =====================================================================
// Scarico del CORPO di un messaggio dal server IMAP
// =====================================================================
fun scaricacorpofnz(m: Messaggio) {
    val db = archiviofnz()
    // A missing account, folder or message returns without error and leaves the stored body
    // untouched.
    val account = contoperidfnz(db, m.contoid) ?: return
    val cartella = cartellaperidfnz(db, m.cartellaid) ?: return
    var store: Store? = null
    var f: IMAPFolder? = null
    try {
        val password = passwordcontofnz(account)
        store = connettiimapfnz(account, password)
        f = store.getFolder(cartella.nome) as IMAPFolder
        f.open(Folder.READ_ONLY)
        val msg = f.getMessageByUID(m.uid) ?: return
        val raccolta = RaccoltaCorpo()
        // The message starts with an empty path, so its top-level children get the paths "0", "1"
        // and so on.
        esplorapartefnz(msg, "", raccolta)
        // Inline immagini: sostituisci riferimenti cid: con data-uri
        var htmlfinale = raccolta.html.toString()
        for ((cid, datauri) in raccolta.immagini) {
            // Matching ignores case, so "CID:" references in the HTML are replaced too.
            htmlfinale = htmlfinale.replace("cid:$cid", datauri, ignoreCase = true)
        }
        var testofinale = raccolta.testo.toString()
        // Text is derived from HTML only when no text/plain part was found.
        if (testofinale.isEmpty() && htmlfinale.isNotEmpty()) testofinale = htmlatestofnz(htmlfinale)
        testofinale = testofinale.take(400_000)
        // Oversized HTML is dropped entirely and only the text is kept, with a marker line added
        // after the 400,000-character cut.
        if (htmlfinale.length > glolimitehtml) {
            htmlfinale = ""
            testofinale = "[Mail troppo grande per la vista HTML]\n$testofinale"
        }
        // The preview collapses every whitespace run to one space and keeps 160 characters, taken
        // after any size marker was added.
        val anteprima = testofinale.replace("\\s+".toRegex(), " ").trim().take(160)
        // The body is stored before the attachment list, together with the flag saying whether any
        // attachment was found.
        aggiornacorpofnz(db, m.id, testofinale, htmlfinale, anteprima, raccolta.allegati.isNotEmpty())
        salvaallegatifnz(db, m.id, raccolta.allegati)
    } catch (e: Exception) {
        registralogfnz("scaricacorpofnz", "corpo", "errore", e.javaClass.simpleName)
        // The failure is rethrown after logging so callers can react; the finally block still
        // closes folder and store.
        throw e
    } finally {
        // Closing with false avoids expunging anything on the server.
        try { f?.close(false) } catch (_: Exception) {}
        try { store?.close() } catch (_: Exception) {}
    }
}

// =====================================================================
// SORGENTE — EML completo (o solo header) dal server
// =====================================================================
fun scaricasorgentefnz(m: Messaggio, soloheader: Boolean = false): String {
    val db = archiviofnz()
    // Failures come back as bracketed text instead of being thrown, so the result can be shown as
    // it is.
    val account = contoperidfnz(db, m.contoid) ?: return "[Account non trovato]"
    val cartella = cartellaperidfnz(db, m.cartellaid) ?: return "[Cartella non trovata]"
    var store: Store? = null
    var f: IMAPFolder? = null
    return try {
        store = connettiimapfnz(account, passwordcontofnz(account))
        f = store.getFolder(cartella.nome) as IMAPFolder
        f.open(Folder.READ_ONLY)
        val mm = f.getMessageByUID(m.uid) ?: return "[Messaggio non piu' presente sul server]"
        if (soloheader) {
            val righe = ArrayList<String>()
            // Header lines are joined with \n rather than the CRLF used on the wire.
            val en = (mm as MimeMessage).allHeaderLines
            while (en.hasMoreElements()) righe.add(en.nextElement())
            righe.joinToString("\n")
        } else {
            val out = ByteArrayOutputStream()
            (mm as MimeMessage).writeTo(out)
            // Bytes are decoded as UTF-8 whatever the message charset, so other encodings may show
            // replacement characters.
            String(out.toByteArray(), Charsets.UTF_8)
        }
    } catch (e: Exception) {
        registralogfnz("scaricasorgentefnz", "sorgente", "errore", e.javaClass.simpleName)
        "[Impossibile recuperare il sorgente: ${traducierrorefnz(e)}]"
    } finally {
        try { f?.close(false) } catch (_: Exception) {}
        try { store?.close() } catch (_: Exception) {}
    }
}

// =====================================================================
// Scarica i corpi mancanti recenti (escluse le cartelle TUTTI e SPAM)
// =====================================================================
fun scaricacorpirecentifnz(contoid: Long) {
    val db = archiviofnz()
    val cartelle = elencacartellefnz(db, contoid).filter { it.tipo != "TUTTI" && it.tipo != "SPAM" }
    var fatti = 0
    val daScaricare = ArrayList<Messaggio>()
    for (c in cartelle) {
        val ultimi = elencamessaggifnz(db, c.id, 40, 0)
        for (m in ultimi) if (!m.scaricato) daScaricare.add(m)
    }
    // Up to 40 messages per folder are checked, then at most 100 undownloaded ones overall, newest
    // first.
    val limitato = daScaricare.sortedByDescending { it.dataora }.take(100)
    // Progress is published as a new object after each message, starting at 0 of the batch size.
    gloavanzamentoscarico = AvanzamentoScarico(true, contoid, "", "corpi", 0, limitato.size)
    for (m in limitato) {
        // One failing message does not stop the batch, and the progress counter still advances for
        // it.
        try { scaricacorpofnz(m) } catch (_: Exception) {}
        fatti++
        gloavanzamentoscarico = AvanzamentoScarico(true, contoid, "", "corpi", fatti, limitato.size)
    }
    // Incremented once for the whole batch, not once per message.
    gloaggiornamento++
}
