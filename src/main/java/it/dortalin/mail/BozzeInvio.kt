/*
 * Turns drafts into sent mail. It builds Bozza objects for new mail, replies and forwards, encodes
 * them as JSON for the bozze table, checks recipients, and sends over SMTP. controllabozzafnz
 * returns a message for the user when recipients are missing or invalid. inviamessaggiofnz
 * connects through connettismtpfnz, builds the MimeMessage and sends it, then calls
 * salvainviatafnz to append a copy to the account's SENT folder over IMAP. New drafts already
 * contain the signature, so bozzavuotafnz needs that same expected signature to recognise an
 * untouched draft. glotestoinarrivo is Compose state, so composables that read it recompose when
 * it changes.
 */
package it.dortalin.mail

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import jakarta.activation.DataHandler
import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.MessagingException
import jakarta.mail.Session
import jakarta.mail.Store
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart

import java.util.Date

import org.eclipse.angus.mail.imap.IMAPFolder
import org.eclipse.angus.mail.smtp.SMTPTransport
import org.json.JSONArray
import org.json.JSONObject

/*
 * Invio posta SMTP, bozze, inoltra con allegati.
 */

var globozzaaperta: Bozza? = null

var glotestoinarrivo by mutableStateOf("")

// ---------------- Firme ----------------

fun firmaaccountfnz(a: Account?): String {
    // A null account, or one whose own signature is blank, falls back to glofirmagenerale. The
    // result is trimmed, so a signature made only of whitespace becomes empty.
    val f = if (a != null && a.firma.isNotBlank()) a.firma else glofirmagenerale
    return f.trim()
}

fun testofirmamailfnz(a: Account?): String {
    val f = firmaaccountfnz(a)
    // The "-- " separator keeps its trailing space because mail clients recognise exactly that
    // line as the signature delimiter. A blank signature adds nothing at all.
    return if (f.isBlank()) "" else "\n\n-- \n$f"
}

// ---------------- Bozze ----------------

fun nuovabozzafnz(contoid: Long): Bozza {
    val b = Bozza()
    b.contoid = contoid
    // Looks up the account only to choose its signature. An unknown contoid gives null and
    // therefore the general signature.
    val a = contoperidfnz(archiviofnz(), contoid)
    val f = testofirmamailfnz(a)
    // A new draft already contains the signature, so bozzavuotafnz treats a draft holding only
    // that signature as empty.
    if (f.isNotEmpty()) b.testo = f
    return b
}

/**
 * modo picks the kind of draft: INOLTRA forwards, RISPONDITUTTI replies to all, and any other
 * value replies to the sender only.
 */
fun preparabozzafnz(m: Messaggio, modo: String): Bozza {
    // Starts from a fresh draft so account and signature are set as for new mail. b.testo is then
    // replaced, with the signature placed before the quoted or forwarded text.
    val b = nuovabozzafnz(m.contoid)
    val a = contoperidfnz(archiviofnz(), m.contoid)
    // Lowercased so the comparison with each recipient's bare address ignores case. With no
    // account the value is empty.
    val miaemail = (a?.indirizzo ?: "").lowercase()
    val f = testofirmamailfnz(a)
    // The forwarded or quoted text is capped at 20000 characters.
    val testo = m.corpotesto.take(20000)
    if (modo == "INOLTRA") {
        // The prefix check ignores case, so an existing "FWD:" or "fwd:" is not prefixed again.
        b.oggetto = if (m.oggetto.lowercase().startsWith("fwd:")) m.oggetto else "Fwd: ${m.oggetto}"
        b.testo = f +
                "\n\n---------- Messaggio inoltrato ----------" +
                "\nDa: ${m.mittente}" +
                "\nData: ${formatadatalungafnz(m.dataora)}" +
                "\nOggetto: ${m.oggetto}" +
                "\nA: ${m.destinatari}\n\n$testo"
        // A forward keeps the original message's id to track its pending attachments. It sets no
        // In-Reply-To or References; the original headers are written into the body instead.
        b.allegatidaoriginale = m.id
        return b
    }
    // As with Fwd, an existing Re: in any case is kept unchanged. So "RE: Offerta" stays as it is,
    // while "Offerta" becomes "Re: Offerta".
    b.oggetto = if (m.oggetto.lowercase().startsWith("re:")) m.oggetto else "Re: ${m.oggetto}"
    b.a = m.mittente
    if (modo == "RISPONDITUTTI") {
        // Keyed by the lowercased bare address, so duplicates collapse. Order is first-seen, and a
        // later spelling of the same address replaces the displayed form.
        val cc = LinkedHashMap<String, String>()
        for (ind in separaindirizzifnz(m.destinatari + "," + m.cc)) {
            val nudo = soloindirizzofnz(ind).lowercase()
            if (nudo == miaemail) continue
            // The original sender is already in To, and your own address is skipped, so neither
            // lands in Cc.
            if (nudo == soloindirizzofnz(m.mittente).lowercase()) continue
            cc[nudo] = ind
        }
        b.cc = cc.values.joinToString(", ")
    }
    // Every line of the capped text gets a "> " prefix, including empty lines, so a blank line
    // becomes "> ".
    val citato = testo.lines().joinToString("\n") { "> $it" }
    b.testo = f + "\n\nIl ${formatadatalungafnz(m.dataora)}, ${m.mittente} ha scritto:\n$citato"
    b.inrispostaa = m.messageid
    // References holds only the parent's Message-ID, not the earlier chain.
    b.riferimenti = m.messageid
    return b
}

// ---------------- Bozza: codifica/decodifica JSON ----------------

fun bozzajsonfnz(b: Bozza): String {
    // Encodes the draft for the dati column. id and contoid are left out because bozze stores them
    // in their own columns. The keys rispostaa, origine and inattesa differ from the field names,
    // and bozzadadbfnz must read the same keys.
    val o = JSONObject()
    o.put("a", b.a)
    o.put("cc", b.cc)
    o.put("ccn", b.ccn)
    o.put("oggetto", b.oggetto)
    o.put("testo", b.testo)
    o.put("rispostaa", b.inrispostaa)
    o.put("riferimenti", b.riferimenti)
    o.put("origine", b.allegatidaoriginale)
    // Each attachment is kept by URI, name, MIME type and size, not by content, so the file must
    // still be reachable through that URI when the draft is sent.
    val elencoallegati = JSONArray()
    for (a in b.allegati) {
        val ao = JSONObject()
        ao.put("uri", a.uri)
        ao.put("nome", a.nome)
        ao.put("mime", a.mime)
        ao.put("dimensione", a.dimensione)
        elencoallegati.put(ao)
    }
    o.put("allegati", elencoallegati)
    val elencoinattesa = JSONArray()
    for (l in b.inattesalink) elencoinattesa.put(l)
    o.put("inattesa", elencoinattesa)
    return o.toString()
}

/**
 * Reverses bozzajsonfnz using the same keys. The opt readers give empty text or zero for missing
 * keys, so partial JSON still loads. Malformed JSON is logged, and the fields read before the
 * error stay set on the returned draft.
 */
fun bozzadadbfnz(r: BozzaDb): Bozza {
    val b = Bozza()
    b.id = r.id
    b.contoid = r.contoid
    try {
        val o = JSONObject(r.dati)
        b.a = o.optString("a")
        b.cc = o.optString("cc")
        b.ccn = o.optString("ccn")
        b.oggetto = o.optString("oggetto")
        b.testo = o.optString("testo")
        b.inrispostaa = o.optString("rispostaa")
        b.riferimenti = o.optString("riferimenti")
        b.allegatidaoriginale = o.optLong("origine", 0L)
        val elencoallegati = o.optJSONArray("allegati") ?: JSONArray()
        for (i in 0 until elencoallegati.length()) {
            val ao = elencoallegati.getJSONObject(i)
            b.allegati.add(
                AllegatoBozza(
                    ao.optString("uri"),
                    ao.optString("nome"),
                    ao.optString("mime"),
                    ao.optLong("dimensione")
                )
            )
        }
        val elencoinattesa = o.optJSONArray("inattesa") ?: JSONArray()
        for (i in 0 until elencoinattesa.length()) b.inattesalink.add(elencoinattesa.getString(i))
    } catch (e: Exception) {
        registralogfnz("bozzadadbfnz", "lettura bozza", "errore", e.javaClass.simpleName)
    }
    return b
}

/**
 * Attachments pending from the original message and pending links do not count towards the draft
 * being non-empty.
 */
fun bozzavuotafnz(b: Bozza, firmaattesa: String): Boolean =
    b.a.isBlank() && b.cc.isBlank() && b.ccn.isBlank() &&
        b.oggetto.isBlank() && b.allegati.isEmpty() &&
        b.testo.trim() == firmaattesa.trim()

// ---------------- SMTP: connessione ----------------

@Throws(MessagingException::class)
fun connettismtpfnz(a: Account, password: String): SMTPTransport {
    val p = java.util.Properties()
    p["mail.smtp.auth"] = "true"
    // Values are in milliseconds: 15 s to connect and 60 s per read or write.
    p["mail.smtp.connectiontimeout"] = "15000"
    p["mail.smtp.timeout"] = "60000"
    p["mail.smtp.writetimeout"] = "60000"
    // Checks that the server certificate matches the host name, for both SSL and STARTTLS
    // connections.
    p["mail.smtp.ssl.checkserveridentity"] = "true"
    // Non-ASCII attachment file names are encoded in the headers.
    p["mail.mime.encodefilename"] = "true"
    // Any value other than "SSL" uses STARTTLS as required, so the connection fails rather than
    // continuing without encryption.
    if (a.smtpsicurezza == "SSL") {
        p["mail.smtp.ssl.enable"] = "true"
    } else {
        p["mail.smtp.starttls.enable"] = "true"
        p["mail.smtp.starttls.required"] = "true"
    }
    // This access type authenticates only with XOAUTH2, and the value passed as password is sent
    // through that mechanism.
    if (a.tipoaccesso == "oauth2microsoft") {
        p["mail.smtp.auth.mechanisms"] = "XOAUTH2"
        p["mail.smtp.auth.xoauth2.disable"] = "false"
    }
    // Session.getInstance builds a new session from these properties on every call, so one
    // account's settings do not carry over to another.
    val sess = Session.getInstance(p)
    val tr = sess.getTransport("smtp") as SMTPTransport
    // connect throws on network or login failure, so the caller never gets a transport that is not
    // connected.
    tr.connect(a.smtphost, a.smtpporta, a.utente, password)
    return tr
}

/**
 * Returns 0 when the server advertises no SIZE, the value is unparsable, or the query throws.
 * Treat 0 as "no known limit".
 */
fun leggilimitesmtpfnz(t: SMTPTransport): Long =
    try {
        (t.getExtensionParameter("SIZE") ?: "").trim().toLongOrNull() ?: 0L
    } catch (e: Exception) {
        0L
    }

// ---------------- Invio ----------------

fun inviamessaggiofnz(ctx: Context, a: Account, b: Bozza) {
    // The connection is opened before the message is built, so a failed login stops things before
    // any attachment is read.
    val tr = connettismtpfnz(a, passwordcontofnz(a))
    try {
        // This session only builds the MIME message; the connection settings live in the
        // transport's own session.
        val sess = Session.getInstance(java.util.Properties())
        val mime = MimeMessage(sess)
        // The display name is added only when it differs from the address. The UTF-8 charset lets
        // a non-ASCII name be encoded in the header.
        mime.setFrom(
            if (a.nome.isNotBlank() && a.nome != a.indirizzo)
                InternetAddress(a.indirizzo, a.nome, "UTF-8")
            else InternetAddress(a.indirizzo)
        )
        // Addresses are split by separaindirizzifnz and rejoined with commas. Parsing with strict
        // set to false accepts looser address forms.
        mime.setRecipients(
            Message.RecipientType.TO,
            InternetAddress.parse(separaindirizzifnz(b.a).joinToString(","), false)
        )
        if (b.cc.isNotBlank()) mime.setRecipients(
            Message.RecipientType.CC,
            InternetAddress.parse(separaindirizzifnz(b.cc).joinToString(","), false)
        )
        if (b.ccn.isNotBlank()) mime.setRecipients(
            Message.RecipientType.BCC,
            InternetAddress.parse(separaindirizzifnz(b.ccn).joinToString(","), false)
        )
        mime.setSubject(b.oggetto, "UTF-8")
        mime.sentDate = Date()
        if (b.inrispostaa.isNotBlank()) mime.setHeader("In-Reply-To", b.inrispostaa)
        if (b.riferimenti.isNotBlank()) mime.setHeader("References", b.riferimenti)
        // A draft without attachments goes out as a single text part. Otherwise the text becomes
        // the first part of a multipart/mixed message, followed by one part per attachment.
        if (b.allegati.isEmpty()) {
            mime.setText(b.testo, "UTF-8")
        } else {
            val mp = MimeMultipart("mixed")
            val testoP = MimeBodyPart()
            testoP.setText(b.testo, "UTF-8")
            mp.addBodyPart(testoP)
            for (al in b.allegati) {
                val part = MimeBodyPart()
                // The attachment URI must still be readable when the message is written out during
                // sending.
                part.dataHandler = DataHandler(FonteUri(ctx, Uri.parse(al.uri), al.nome, al.mime))
                part.fileName = al.nome
                mp.addBodyPart(part)
            }
            mime.setContent(mp)
        }
        // Headers such as Message-ID are fixed here, so the copy saved to Sent matches what was
        // sent.
        mime.saveChanges()
        // BCC addresses receive the mail but are not written into the message headers.
        tr.sendMessage(mime, mime.allRecipients)
        registralogfnz("inviamessaggiofnz", "invio", "ok", "destinatari ${mime.allRecipients?.size ?: 0}")
        // The copy is saved only after a successful send. Errors while saving are logged, not
        // thrown, so the send still counts as done.
        if (a.salvainviata) {
            salvainviatafnz(a, mime)
        }
    } finally {
        // Close errors are swallowed so they cannot hide an exception from sending.
        try { tr.close() } catch (e: Exception) {}
    }
}

// ---------------- Copia in Inviata ----------------

fun salvainviatafnz(a: Account, msg: MimeMessage) {
    val arch = archiviofnz()
    // An account without a SENT folder simply gets no copy.
    val sentCart = cartellapertipofnz(arch, a.id, "SENT") ?: return
    var store: Store? = null
    var folder: IMAPFolder? = null
    try {
        store = connettiimapfnz(a, passwordcontofnz(a))
        // The folder is opened by the stored name of the SENT folder found through
        // cartellapertipofnz. The store and folder are closed in finally, whether the append
        // worked or not.
        folder = store.getFolder(sentCart.nome) as IMAPFolder
        folder.open(Folder.READ_WRITE)
        // The flag is set before appending so the saved copy is not shown as unread.
        msg.setFlag(Flags.Flag.SEEN, true)
        folder.appendMessages(arrayOf(msg))
    } catch (e: Exception) {
        registralogfnz("salvainviatafnz", "copia in Inviata", "errore", e.javaClass.simpleName)
    } finally {
        try { folder?.close(false) } catch (e: Exception) {}
        try { store?.close() } catch (e: Exception) {}
    }
}

// ---------------- Controllo bozza ----------------

fun controllabozzafnz(b: Bozza): String? {
    // Addresses from To, Cc and Bcc are pooled, so one address in any of those fields is enough.
    val dest = ArrayList<String>()
    dest.addAll(separaindirizzifnz(b.a))
    dest.addAll(separaindirizzifnz(b.cc))
    dest.addAll(separaindirizzifnz(b.ccn))
    // Returns null when the draft is sendable; otherwise it returns the message to show the user.
    if (dest.isEmpty()) return "Indica almeno un destinatario."
    // The first invalid address stops the check. The returned text quotes it as typed, including
    // any display name.
    for (ind in dest) {
        if (!indirizzovalidofnz(soloindirizzofnz(ind))) {
            return "Indirizzo non valido: $ind. Formato atteso: nome@dominio.it"
        }
    }
    return null
}
