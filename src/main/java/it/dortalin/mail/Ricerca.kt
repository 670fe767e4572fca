package it.dortalin.mail

import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.FolderNotFoundException
import jakarta.mail.Message
import jakarta.mail.Store
import jakarta.mail.search.AndTerm
import jakarta.mail.search.BodyTerm
import jakarta.mail.search.ComparisonTerm
import jakarta.mail.search.FlagTerm
import jakarta.mail.search.FromStringTerm
import jakarta.mail.search.OrTerm
import jakarta.mail.search.ReceivedDateTerm
import jakarta.mail.search.RecipientStringTerm
import jakarta.mail.search.SearchTerm
import jakarta.mail.search.SubjectTerm
import java.io.File
import java.util.Date
import org.eclipse.angus.mail.imap.IMAPFolder

var glodimensionebloccoricerca = 50
var glolimitemassimoricerca = 500

fun cercaidlocalefnz(archivio: ArchivioDb, testo:String, contoid:Long, cartellaid:Long, mittente:String, dalmillis:Long, conallegati:Boolean, nonlette:Boolean, operatoreor:Boolean = false, alblocco:(List<Long>) -> Unit = {}, altotale:(Int) -> Unit = {}, continua:() -> Boolean = {true}): List<Long> = with(archivio) {
    val condizioni = mutableListOf<String>(); val argomenti = mutableListOf<String>()
    val termini = mutableListOf<String>()
    // each word is stripped of non-alphanumerics and turned into a full-text prefix term
    testo.lowercase().split(Regex("\\s+")).forEach { parola -> val pulita = parola.replace(Regex("[^\\p{L}\\p{N}]"), ""); if (pulita.isNotEmpty()) termini.add(pulita+"*") }
    // Terms joined by a space must all match; with operatoreor any one of them is enough.
    if (termini.isNotEmpty()) { condizioni.add("id IN (SELECT docid FROM ricerca WHERE ricerca MATCH ?)"); argomenti.add(termini.joinToString(if (operatoreor) " OR " else " ")) }
    if (contoid != 0L) { condizioni.add("contoid=?"); argomenti.add(contoid.toString()) }
    if (cartellaid != 0L) { condizioni.add("cartellaid=?"); argomenti.add(cartellaid.toString()) }
    if (mittente.isNotBlank()) { condizioni.add("mittente LIKE ?"); argomenti.add("%${mittente.trim()}%") }
    if (dalmillis > 0L) { condizioni.add("dataora>=?"); argomenti.add(dalmillis.toString()) }
    if (conallegati) { condizioni.add("conallegati=1") }
    if (nonlette) { condizioni.add("letto=0") }
    val filtro = if (condizioni.isEmpty()) "" else "WHERE "+condizioni.joinToString(" AND ")
    val cursTotale = readableDatabase.rawQuery("SELECT COUNT(*) FROM messaggi $filtro", argomenti.toTypedArray())
    val totale = try { if (cursTotale.moveToNext()) cursTotale.getInt(0) else 0 } finally { cursTotale.close() }
    // The total is capped at the same limit as the paging, so progress never exceeds what will be
    // delivered.
    altotale(minOf(totale, glolimitemassimoricerca))
    val risultati = mutableListOf<Long>()
    var saltati = 0
    while (saltati < glolimitemassimoricerca && continua()) {
        val blocco = mutableListOf<Long>()
        // Pages are fetched newest first with OFFSET. The loop stops once the skipped count
        // reaches the limit, so 50 and 500 give at most 10 pages and 500 ids.
        val curs = readableDatabase.rawQuery("SELECT id FROM messaggi $filtro ORDER BY dataora DESC LIMIT $glodimensionebloccoricerca OFFSET $saltati", argomenti.toTypedArray())
        try {
            while (curs.moveToNext()) blocco.add(curs.getLong(0))
        } finally { curs.close() }
        if (blocco.isEmpty()) break
        risultati.addAll(blocco)
        alblocco(blocco)
        saltati += glodimensionebloccoricerca
        // A short page means no rows are left, which saves one empty query.
        if (blocco.size < glodimensionebloccoricerca) break
    }
    return risultati
}

/**
 * Online twin of cercaidlocalefnz: IMAP SEARCH in the scope's folders with the same filters. Each
 * hit is stored locally as sync stores headers, so it has a local id, and is reported alone
 * through altrovato. Progress is (folders done, folders in scope, mails handled in the
 * current folder, its hits). The server cannot test for attachments, so that filter is
 * applied to the stored header, as locally.
 */
fun cercaonlinefnz(ambito: OpzioneAmbito, testo: String, mittente: String, dal: Long, conallegati: Boolean, nonlette: Boolean, operatoreor: Boolean, altrovato: (Long) -> Unit = {}, alprogresso: (Int, Int, Int, Int) -> Unit = { _, _, _, _ -> }, continua: () -> Boolean = { true }): List<Long> {
    val db = archiviofnz()
    val condizioni = mutableListOf<SearchTerm>()
    // Each word may be in sender, recipients, subject or body, the columns of the local index.
    val termini = testo.split(Regex("\\s+")).filter { it.isNotEmpty() }.map { parola ->
        OrTerm(arrayOf(FromStringTerm(parola), RecipientStringTerm(Message.RecipientType.TO, parola), RecipientStringTerm(Message.RecipientType.CC, parola), SubjectTerm(parola), BodyTerm(parola)))
    }
    if (termini.isNotEmpty()) condizioni.add(if (operatoreor) OrTerm(termini.toTypedArray()) else AndTerm(termini.toTypedArray()))
    if (mittente.isNotBlank()) condizioni.add(FromStringTerm(mittente.trim()))
    if (dal > 0L) condizioni.add(ReceivedDateTerm(ComparisonTerm.GE, Date(dal)))
    if (nonlette) condizioni.add(FlagTerm(Flags(Flags.Flag.SEEN), false))
    // With no filter at all every message of the folder is a hit.
    val filtro: SearchTerm? = if (condizioni.isEmpty()) null else AndTerm(condizioni.toTypedArray())
    val conti = if (ambito.contoid != 0L) listOfNotNull(contoperidfnz(db, ambito.contoid)) else elencacontifnz(db)
    // One folder, or every folder of the accounts except the all-mail ones, which sync skips too.
    val cartelle = conti.flatMap { a -> elencacartellefnz(db, a.id).filter { if (ambito.cartellaid != 0L) it.id == ambito.cartellaid else it.tipo != "TUTTI" }.map { a to it } }
    val risultati = mutableListOf<Long>()
    var salvati = false
    var store: Store? = null
    var contoaperto = 0L
    try {
        for ((i, coppia) in cartelle.withIndex()) {
            // Hits are capped at the same limit as the local search.
            if (!continua() || risultati.size >= glolimitemassimoricerca) break
            val (a, k) = coppia
            // One connection per account, reused for its folders.
            if (store == null || contoaperto != a.id) {
                try { store?.close() } catch (_: Exception) {}
                store = connettiimapfnz(a, passwordcontofnz(a))
                contoaperto = a.id
            }
            alprogresso(i, cartelle.size, 0, 0)
            val folder = store.getFolder(k.nome) as IMAPFolder
            // A folder gone from the server is skipped, as sync does.
            try { folder.open(Folder.READ_ONLY) } catch (e: FolderNotFoundException) { alprogresso(i + 1, cartelle.size, 0, 0); continue }
            try {
                // Newest first, as the local search.
                val trovati = (if (filtro == null) folder.messages else folder.search(filtro)).sortedByDescending { it.messageNumber }
                var fatti = 0
                alprogresso(i, cartelle.size, 0, trovati.size)
                for (blocco in trovati.chunked(glodimensionebloccoricerca)) {
                    if (!continua() || risultati.size >= glolimitemassimoricerca) break
                    folder.fetch(blocco.toTypedArray(), profilointestazionifnz())
                    for (msg in blocco) {
                        if (!continua() || risultati.size >= glolimitemassimoricerca) break
                        // A message already stored is its own local row; otherwise its header is stored.
                        val m = messaggioperuidfnz(db, k.id, folder.getUID(msg))
                            ?: costruiscimessaggiofnz(a.id, k.id, folder, msg).also { if (inseriscimessaggiofnz(db, it) > 0) salvati = true }
                        fatti++
                        alprogresso(i, cartelle.size, fatti, trovati.size)
                        if (m.id <= 0L || (conallegati && !m.conallegati)) continue
                        risultati.add(m.id)
                        altrovato(m.id)
                    }
                }
                // A folder counts as done only when all its hits were handled.
                if (fatti == trovati.size) alprogresso(i + 1, cartelle.size, fatti, trovati.size)
            } finally {
                try { folder.close(false) } catch (_: Exception) {}
            }
        }
    } finally {
        try { store?.close() } catch (_: Exception) {}
        // Stored headers show in the lists and counters too.
        if (salvati) gloaggiornamento++
    }
    return risultati
}

fun contamessaggicartellafnz(archivio: ArchivioDb, cartellaid:Long): Int = with(archivio) {
    val curs = readableDatabase.rawQuery("SELECT COUNT(*) FROM messaggi WHERE cartellaid=?", arrayOf(cartellaid.toString()))
    try {
        return if (curs.moveToFirst()) curs.getInt(0) else 0
    } finally { curs.close() }
}

fun minuidcartellafnz(archivio: ArchivioDb, cartellaid:Long): Long = with(archivio) {
    val curs = readableDatabase.rawQuery("SELECT MIN(uid) FROM messaggi WHERE cartellaid=?", arrayOf(cartellaid.toString()))
    try {
        // MIN over an empty folder is NULL, which is returned as 0.
        return if (curs.moveToFirst() && !curs.isNull(0)) curs.getLong(0) else 0L
    } finally { curs.close() }
}


fun spaziooccupatofnz(archivio: ArchivioDb): Long = with(archivio) {
    var totale = contesto.getDatabasePath("nasosanmail.db").length()
    val cartella = File(contesto.filesDir, "allegati")
    if (cartella.exists()) totale += cartella.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
    return totale
}

fun pulisciarchiviofnz(archivio: ArchivioDb, giorni:Int, mbmassimi:Int): Unit = with(archivio) {
    try {
        val daeliminare = mutableListOf<Long>()
        if (giorni > 0) {
            // The 24L keeps the product in Long. For example, 30 days is 2,592,000,000 ms, which
            // is more than Int can hold.
            val soglia = System.currentTimeMillis() - giorni * 24L * 3600L * 1000L
            // Messages in draft folders are never removed by age.
            val curs = readableDatabase.rawQuery("SELECT id FROM messaggi WHERE dataora<? AND cartellaid NOT IN (SELECT id FROM cartelle WHERE tipo='BOZZE')", arrayOf(soglia.toString()))
            try {
                while (curs.moveToNext()) daeliminare.add(curs.getLong(0))
            } finally { curs.close() }
            daeliminare.forEach { eliminamessaggiolocalefnz(this, it) }
        }
        var tentativi = 0
        // Free space is measured again after each round. At most 200 rounds of 50 run, so one call
        // removes at most 10,000 of the oldest messages.
        while (mbmassimi > 0 && spaziooccupatofnz(this) > mbmassimi * 1024L * 1024L && tentativi < 200) {
            val curs = readableDatabase.rawQuery("SELECT id FROM messaggi ORDER BY dataora ASC LIMIT 50", null)
            val blocco = mutableListOf<Long>()
            try {
                while (curs.moveToNext()) blocco.add(curs.getLong(0))
            } finally { curs.close() }
            if (blocco.isEmpty()) break
            blocco.forEach { eliminamessaggiolocalefnz(this, it) }
            tentativi++
        }
        // The count covers only messages removed by age, not those removed for size.
        registralogfnz("pulisciarchiviofnz","pulizia","ok","rimossi "+daeliminare.size+" vecchi")
    } catch (errore:Exception) {
        registralogfnz("pulisciarchiviofnz","pulizia","errore",errore.javaClass.simpleName)
    }
}
