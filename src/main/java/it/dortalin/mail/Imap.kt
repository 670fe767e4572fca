/*
 * Connects to IMAP servers through Jakarta Mail, mirrors each account's server folders into local
 * records and brings new message headers into the local archive. connettiimapfnz opens a Store
 * with the secret from passwordcontofnz. aggiornacartellefnz then lists the folders, classifies
 * them with tipocartellafnz and tipocartellaattributofnz, and drops local folders that are gone
 * from the server. scaricanuoviarrivifnz fetches messages above a folder's high UID mark, builds
 * them with costruiscimessaggiofnz and moves the mark forward. testaconnessionefnz checks IMAP and
 * then SMTP before an account is saved, and the top-level values hold shared sync state and
 * limits, some of them as Compose state for the progress text.
 */
package it.dortalin.mail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import jakarta.mail.Address
import jakarta.mail.FetchProfile
import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.MessagingException
import jakarta.mail.Session
import jakarta.mail.Store
import jakarta.mail.UIDFolder
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage

import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.Properties

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

import org.eclipse.angus.mail.imap.IMAPFolder

/**
 * SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope, and
 * Dispatchers.IO suits the blocking mail calls.
 */
var gloambito = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Held in Compose snapshot state, like the other mutableStateOf values here, so composables that
 * read it recompose when it changes.
 */
var glosincronizzazioneattiva by mutableStateOf(false)

var gloaggiornamento by mutableStateOf(0)

var glosegnalenuovamail by mutableStateOf(0)

/**
 * A coroutine Mutex suspends waiters instead of blocking a thread, and it is not reentrant, so a
 * coroutine that holds it must not lock it again.
 */
var glolucchettosync = Mutex()

var glotentativiconnessione = 3

var gloattesainiziale = 2_000L

var gloattesamassima = 20_000L

var glolimiteimmagineinline = 300_000

var glolimitehtml = 1_200_000

var glodimensioneblocco = 50

var globlocchiperciclo = 4

/**
 * testoavanzamentoscaricofnz reads this, so assigning a new AvanzamentoScarico refreshes any
 * progress text on screen.
 */
var gloavanzamentoscarico by mutableStateOf(AvanzamentoScarico())

/**
 * Together with glocartellatotale, this adds the folder index to the progress text only when the
 * total is above 1 and the position is above 0.
 */
var glocartellaposizione by mutableStateOf(0)

var glocartellatotale by mutableStateOf(0)

/**
 * Example: fase "corpi", cartella "INBOX", folder 2 of 5, 10 of 50 gives "Scarico testo delle mail
 * (INBOX, cartella 2 di 5): 10 di 50".
 */
fun testoavanzamentoscaricofnz(av: AvanzamentoScarico): String {
    // Any phase other than "corpi" is shown as plain mail.
    val cosa = if (av.fase == "corpi") "testo delle mail" else "mail"
    val cartella = if (av.cartella.isBlank()) "" else {
        val posizione = if (glocartellatotale > 1 && glocartellaposizione > 0) ", cartella $glocartellaposizione di $glocartellatotale" else ""
        " (${av.cartella}$posizione)"
    }
    // A daScaricare of zero or less means no count is known, so the text ends with "in corso..."
    // instead of a fraction.
    return if (av.daScaricare > 0) "Scarico $cosa$cartella: ${av.scaricati} di ${av.daScaricare}" else "Scarico $cosa$cartella in corso..."
}

/**
 * Each call builds a new Session from its own Properties and returns a connected Store, which the
 * caller must close. Timeouts are in milliseconds: 15 s to connect and, unless inattesa is true,
 * 40 s per read.
 */
fun connettiimapfnz(a: Account, password: String, inattesa: Boolean = false): Store {
    val p = Properties().apply {
        put("mail.imap.connectiontimeout", "15000")
        // When inattesa is true no read timeout is set, so a long wait on the server is not cut
        // off after 40 s.
        if (!inattesa) put("mail.imap.timeout", "40000")
        // Reading bodies does not set \Seen on the server.
        put("mail.imap.peek", "true")
        // The server certificate must match the host name, or the TLS handshake fails.
        put("mail.imap.ssl.checkserveridentity", "true")
        // Attachment file names that arrive in encoded form are decoded when read.
        put("mail.mime.decodefilename", "true")
        // Any value other than "SSL" uses STARTTLS over a plain connection.
        if (a.imapsicurezza == "SSL") {
            put("mail.imap.ssl.enable", "true")
        } else {
            put("mail.imap.starttls.enable", "true")
            // The connection fails instead of going on unencrypted when STARTTLS is not offered.
            put("mail.imap.starttls.required", "true")
        }
        // With XOAUTH2 the password given to connect must be an access token, and passwordcontofnz
        // supplies one for these accounts.
        if (a.tipoaccesso == "oauth2microsoft") {
            put("mail.imap.auth.mechanisms", "XOAUTH2")
            put("mail.imap.auth.xoauth2.disable", "false")
        }
    }
    val sessione = Session.getInstance(p)
    val store = sessione.getStore("imap")
    // A failed connection or login throws a MessagingException, which callers such as
    // testaconnessionefnz catch.
    store.connect(a.imaphost, a.imapporta, a.utente, password)
    return store
}

/**
 * Prova i server prima del salvataggio: IMAP e poi SMTP, annunciando ogni fase (1 di 2, 2 di 2)
 * al chiamante. La rete gira su Dispatchers.IO. Esito: (null, limite SIZE dell'SMTP, 0 se non
 * dichiarato) oppure (errore tradotto, 0).
 */
suspend fun testaconnessionefnz(a: Account, password: String, avanzamento: (Int, Int) -> Unit = { _, _ -> }): Pair<String?, Long> {
    return try {
        avanzamento(1, 2)
        // Only a successful login matters here, so the store is closed straight away. An IMAP
        // failure skips the SMTP step and the second progress call.
        withContext(Dispatchers.IO) { connettiimapfnz(a, password).close() }
        avanzamento(2, 2)
        val limite = withContext(Dispatchers.IO) {
            val tr = connettismtpfnz(a, password)
            // The finally closes the SMTP transport even when reading its limit throws.
            try { leggilimitesmtpfnz(tr) } finally { tr.close() }
        }
        Pair(null, limite)
    } catch (e: Exception) {
        Pair(traducierrorefnz(e), 0L)
    }
}

fun passwordcontofnz(a: Account): String {
    // For XOAUTH2 the access token is passed in place of the password.
    return if (a.tipoaccesso == "oauth2microsoft") {
        tokenaccessovalidofnz(a)
    } else {
        decifrafnz(a.passwordcifrata)
    }
}

/**
 * A null array gives an empty string. InternetAddress entries use toUnicodeString, so encoded
 * personal names come out decoded, and entries are joined with ", ".
 */
fun indirizzitestofnz(lista: Array<Address>?): String {
    if (lista == null) return ""
    val risultato = StringBuilder()
    for (i in lista.indices) {
        if (i > 0) risultato.append(", ")
        val elemento = lista[i]
        risultato.append(if (elemento is InternetAddress) elemento.toUnicodeString() else elemento.toString())
    }
    return risultato.toString()
}

/**
 * Attributes only, with no INBOX or name check, so a name match never counts as an attribute
 * match.
 */
fun tipocartellaattributofnz(f: Folder): String {
    // A folder that is not an IMAPFolder, or whose attributes cannot be read, gets an empty array
    // and therefore no type.
    val attributi = try {
        (f as IMAPFolder).attributes
    } catch (e: Exception) { arrayOf<String>() }
    for (attributo in attributi) {
        // Attributes are compared in lower case, so "\Sent" and "\SENT" both match, and the first
        // matching attribute wins.
        when (attributo.lowercase()) {
            "\\sent" -> return "SENT"
            "\\drafts" -> return "BOZZE"
            "\\trash" -> return "CESTINO"
            "\\junk" -> return "SPAM"
        }
    }
    return ""
}

fun tipocartellafnz(f: Folder): String {
    // INBOX is recognised by its full name before any attribute is checked, ignoring case.
    if (f.fullName.equals("INBOX", ignoreCase = true)) return "INBOX"
    val attributi = try {
        (f as IMAPFolder).attributes
    } catch (e: Exception) { arrayOf<String>() }
    for (attributo in attributi) {
        when (attributo.lowercase()) {
            "\\sent" -> return "SENT"
            "\\drafts" -> return "BOZZE"
            "\\trash" -> return "CESTINO"
            "\\junk" -> return "SPAM"
            "\\all", "\\flagged", "\\important" -> return "TUTTI"
        }
    }
    // Name fallback in English and Italian. Order matters: a name holding both "sent" and "spam"
    // becomes SENT.
    val nome = f.name.lowercase()
    // Example: a folder named "Posta inviata" with no attribute contains "inviat" and becomes
    // SENT, while "Archivio" matches nothing and becomes ALTRO.
    return when {
        "sent" in nome || "inviat" in nome -> "SENT"
        "draft" in nome || "bozz" in nome -> "BOZZE"
        "trash" in nome || "cestin" in nome || "deleted" in nome || "eliminat" in nome -> "CESTINO"
        "spam" in nome || "junk" in nome || "indesider" in nome -> "SPAM"
        else -> "ALTRO"
    }
}

/**
 * Types not listed here, such as TUTTI and ALTRO, keep the server name.
 */
fun nomevisibilecartellafnz(tipo: String, nome: String): String {
    return when (tipo) {
        "INBOX" -> "Posta in arrivo"
        "SENT" -> "Inviata"
        "BOZZE" -> "Bozze"
        "CESTINO" -> "Cestino"
        "SPAM" -> "Spam"
        else -> nome
    }
}

/**
 * list("*") returns folders at every depth. The deletion step below compares each local record's
 * nome with the server full names collected in fullname.
 */
fun aggiornacartellefnz(a: Account, store: Store) {
    val cartelle = store.defaultFolder.list("*")
    // Only these four types are limited to one folder per account; INBOX and TUTTI may be given to
    // several folders.
    val attributiUnici = setOf("SENT", "BOZZE", "CESTINO", "SPAM")
    val tipiUsati = mutableSetOf<String>()
    val attributiVisti = mutableSetOf<String>()
    val fullname = HashSet<String>()
    // The first pass records which special types some folder declares by attribute, so the second
    // pass can demote folders that only match by name.
    for (cartella in cartelle) {
        // Folders that cannot hold messages are never stored.
        if ((cartella.type and Folder.HOLDS_MESSAGES) == 0) continue
        val daAttributo = tipocartellaattributofnz(cartella)
        if (daAttributo in attributiUnici) attributiVisti.add(daAttributo)
    }
    for (cartella in cartelle) {
        if ((cartella.type and Folder.HOLDS_MESSAGES) == 0) continue
        fullname.add(cartella.fullName)
        var tipo = tipocartellafnz(cartella)
        // Example: "Sent" carries the \Sent attribute and "Posta inviata" matches only by name.
        // The first pass recorded SENT, so "Posta inviata" becomes ALTRO. With no attribute
        // anywhere, the first folder to reach SENT keeps it, and later ones become ALTRO because
        // tipiUsati.add returns false.
        if (tipo in attributiUnici) {
            val daAttributo = tipocartellaattributofnz(cartella)
            // a special type is kept only once, preferring the folder marked with the matching attribute
            if ((daAttributo != tipo && tipo in attributiVisti) || !tipiUsati.add(tipo)) tipo = "ALTRO"
        }
        salvacartellafnz(archiviofnz(), Cartella(0L, a.id, cartella.fullName, nomevisibilecartellafnz(tipo, cartella.name), tipo))
    }
    // Local folders whose full name is no longer on the server are deleted.
    val locali = elencacartellefnz(archiviofnz(), a.id)
    for (cartella in locali) {
        // A local record for a folder that no longer has HOLDS_MESSAGES is deleted too, because
        // such folders never enter fullname.
        if (cartella.nome !in fullname) eliminacartellafnz(archiviofnz(), cartella.id)
    }
}

@Throws(MessagingException::class)
fun costruiscimessaggiofnz(contoid: Long, cartellaid: Long, folder: IMAPFolder, msg: Message): Messaggio {
    val m = Messaggio()
    m.contoid = contoid
    m.cartellaid = cartellaid
    m.uid = folder.getUID(msg)
    try {
        // A missing Message-ID gives "", and a message that is not a MimeMessage keeps the
        // default.
        m.messageid = (msg as MimeMessage).messageID ?: ""
    } catch (e: Exception) {}
    m.mittente = indirizzitestofnz(msg.from)
    m.destinatari = indirizzitestofnz(msg.getRecipients(Message.RecipientType.TO))
    m.cc = indirizzitestofnz(msg.getRecipients(Message.RecipientType.CC))
    m.oggetto = msg.subject ?: ""
    // Received date, else sent date, else the current time.
    m.dataora = (msg.receivedDate ?: msg.sentDate ?: Date()).time
    m.letto = msg.isSet(Flags.Flag.SEEN)
    m.contrassegnato = msg.isSet(Flags.Flag.FLAGGED)
    try {
        // Only multipart/mixed counts as having attachments.
        m.conallegati = msg.isMimeType("multipart/mixed")
    } catch (e: Exception) {}
    // Message.getSize returns -1 when the size is unknown, and that value is stored as it is.
    m.dimensione = msg.size.toLong()
    return m
}

/**
 * ENVELOPE covers addresses, subject and dates. FLAGS covers seen and flagged, CONTENT_INFO covers
 * content type and size, and UID supplies the value costruiscimessaggiofnz reads.
 */
fun profilointestazionifnz(): FetchProfile {
    val p = FetchProfile()
    p.add(FetchProfile.Item.ENVELOPE)
    p.add(FetchProfile.Item.FLAGS)
    p.add(FetchProfile.Item.CONTENT_INFO)
    p.add(UIDFolder.FetchProfileItem.UID)
    return p
}

@Throws(MessagingException::class)
fun scaricanuoviarrivifnz(a: Account, cartella: Cartella, folder: IMAPFolder): List<Messaggio> {
    val db = archiviofnz()
    val nuovi = ArrayList<Messaggio>()
    // UIDFolder.LASTUID (-1) stands for the IMAP "*". A range like 101:* still returns the highest
    // message when its UID is below 101, so results can include UIDs already seen.
    val messaggi = folder.getMessagesByUID(cartella.ultimouid + 1, -1).filterNotNull()
    if (messaggi.isEmpty()) return nuovi
    // Batches envelope, flags, content info and UID into one fetch instead of a round trip for
    // each message getter.
    folder.fetch(messaggi.toTypedArray(), profilointestazionifnz())
    // Example: an old mark of 100 and UIDs 101 to 105, with 103 failing, give maxuid 105 and
    // uidfallito 103, so the new mark is max(100, min(105, 102)) = 102.
    var maxuid = cartella.ultimouid
    // The lowest UID whose message failed to build or insert: the high mark stays below it.
    var uidfallito = Long.MAX_VALUE
    for (msg in messaggi) {
        try {
            val m = costruiscimessaggiofnz(a.id, cartella.id, folder, msg)
            // This drops the message that "*" returns even when nothing newer exists.
            if (m.uid <= cartella.ultimouid) continue
            if (m.uid > maxuid) maxuid = m.uid
            if (inseriscimessaggiofnz(db, m) > 0) nuovi.add(m)
        } catch (e: Exception) {
            // Only the exception class is logged, and the loop goes on with the next message.
            registralogfnz("scaricanuoviarrivifnz", "messaggio", "errore", e.javaClass.simpleName)
            uidfallito = minOf(uidfallito, folder.getUID(msg))
        }
    }
    // The high mark counts every UID at or below maxuid, including messages whose insert returned
    // 0, so they are not asked for again. It stops below a message that failed, so the next sync
    // asks for that one again, and never goes below its old value.
    cartella.ultimouid = maxOf(cartella.ultimouid, minOf(maxuid, uidfallito - 1))
    return nuovi
}
