/*
 * Keeps one ArchivioDb open for the app and maps rows of the conti and cartelle tables to Account
 * and Cartella objects. Reads go through testocolfnz and numerocolfnz, which turn missing columns
 * into empty or zero values, so a row without a column still loads with defaults. Saves insert
 * when the object is new and update otherwise, and write the resulting row id back into the
 * object. Deleting an account or a folder first clears search rows and attachment files through
 * messaggi, then removes its own rows. The subqueries depend on that order.
 */
package it.dortalin.mail

import android.content.ContentValues
import android.database.Cursor

// ============================================================
// Istanza globale dell'archivio
// ============================================================

var gloarchivio: ArchivioDb? = null

/**
 * Lazy single instance. gloappcontext must be set before the first call, or the !! throws
 * NullPointerException. Later calls return the same ArchivioDb.
 */
fun archiviofnz(): ArchivioDb {
    // The global is read once into a local, so the null check and the return see the same value.
    val esistente = gloarchivio
    if (esistente != null) return esistente
    val nuovo = ArchivioDb(gloappcontext!!)
    gloarchivio = nuovo
    return nuovo
}

// Lettura sicura dei campi dal cursore, tolleranti alle colonne mancanti.
// Se una colonna non esiste, restituisce un valore vuoto.
fun testocolfnz(c: Cursor, nome: String): String {
    val indice = c.getColumnIndex(nome)
    // Both a missing column and a SQL NULL value give "", so callers cannot tell them apart.
    return if (indice < 0) "" else (c.getString(indice) ?: "")
}

fun numerocolfnz(c: Cursor, nome: String): Long {
    val indice = c.getColumnIndex(nome)
    // A missing column gives 0L, the same value used for "not saved yet" ids and unset counters.
    return if (indice < 0) 0L else c.getLong(indice)
}

// Colonne per l'elenco dei messaggi, senza il testo completo del corpo.
var glocolonnelista = "id,contoid,cartellaid,uid,messageid,mittente,destinatari,cc,oggetto,dataora,letto,contrassegnato,conallegati,anteprima,scaricato,dimensione"

// ============================================================
// Costruzione Account da riga di database
// ============================================================

private fun accountdacursorefnz(c: Cursor): Account {
    // Boolean fields are true only when the stored value is exactly 1. An empty tipoaccesso falls
    // back to "password", so rows without that column still load as password accounts.
    return Account(
        id = numerocolfnz(c, "id"), nome = testocolfnz(c, "nome"), indirizzo = testocolfnz(c, "indirizzo"),
        imaphost = testocolfnz(c, "imaphost"), imapporta = numerocolfnz(c, "imapporta").toInt(),
        imapsicurezza = testocolfnz(c, "imapsicurezza"), smtphost = testocolfnz(c, "smtphost"),
        smtpporta = numerocolfnz(c, "smtpporta").toInt(), smtpsicurezza = testocolfnz(c, "smtpsicurezza"),
        utente = testocolfnz(c, "utente"), passwordcifrata = testocolfnz(c, "passwordcifrata"),
        firma = testocolfnz(c, "firma"), notifiche = numerocolfnz(c, "notifiche").toInt(),
        limiteallegati = numerocolfnz(c, "limiteallegati"),
        salvainviata = numerocolfnz(c, "salvainviata") == 1L,
        suoneriauri = testocolfnz(c, "suoneriauri"),
        colore = numerocolfnz(c, "colore").toInt(),
        sincronizzatuttecartelle = numerocolfnz(c, "sincronizzatuttecartelle") == 1L,
        tipoaccesso = testocolfnz(c, "tipoaccesso").ifEmpty { "password" },
        tokenaccessocifrato = testocolfnz(c, "tokenaccessocifrato"),
        tokenrefreshcifrato = testocolfnz(c, "tokenrefreshcifrato"),
        tokenscadenza = numerocolfnz(c, "tokenscadenza")
    )
}

// ============================================================
// CRUD conti
// ============================================================

fun salvacontofnz(archivio: ArchivioDb, a: Account): Long = with(archivio) {
    // Every column is written on both insert and update. Saving an Account therefore replaces all
    // stored fields, including limiteallegati and the token fields, with the object's current
    // values.
    val dati = ContentValues()
    dati.put("nome", a.nome); dati.put("indirizzo", a.indirizzo)
    dati.put("imaphost", a.imaphost); dati.put("imapporta", a.imapporta)
    dati.put("imapsicurezza", a.imapsicurezza); dati.put("smtphost", a.smtphost)
    dati.put("smtpporta", a.smtpporta); dati.put("smtpsicurezza", a.smtpsicurezza)
    dati.put("utente", a.utente); dati.put("passwordcifrata", a.passwordcifrata)
    dati.put("firma", a.firma); dati.put("notifiche", a.notifiche)
    dati.put("limiteallegati", a.limiteallegati); dati.put("salvainviata", if (a.salvainviata) 1 else 0)
    dati.put("suoneriauri", a.suoneriauri)
    dati.put("colore", a.colore)
    dati.put("sincronizzatuttecartelle", if (a.sincronizzatuttecartelle) 1 else 0)
    dati.put("tipoaccesso", a.tipoaccesso)
    dati.put("tokenaccessocifrato", a.tokenaccessocifrato)
    dati.put("tokenrefreshcifrato", a.tokenrefreshcifrato)
    dati.put("tokenscadenza", a.tokenscadenza)
    // An id of 0 marks a new account. The row id returned by insert is written back into a, so the
    // caller's object gets its id as a side effect.
    if (a.id == 0L) {
        // If insert fails it returns -1, and that value becomes a.id and the return value.
        a.id = writableDatabase.insert("conti", null, dati)
    } else {
        // An id that is not in the table changes no row, and the function still returns a.id.
        writableDatabase.update("conti", dati, "id=?", arrayOf(a.id.toString()))
    }
    return a.id
}

fun elencacontifnz(archivio: ArchivioDb): List<Account> = with(archivio) {
    val risultato = ArrayList<Account>()
    // Accounts come back in ascending id order. The cursor is closed even if building an Account
    // throws.
    val c = readableDatabase.rawQuery("SELECT * FROM conti ORDER BY id", null)
    try { while (c.moveToNext()) risultato.add(accountdacursorefnz(c)) } finally { c.close() }
    return risultato
}

fun contoperidfnz(archivio: ArchivioDb, id: Long): Account? = with(archivio) {
    // Returns null when no row has that id.
    val c = readableDatabase.rawQuery("SELECT * FROM conti WHERE id=?", arrayOf(id.toString()))
    try { return if (c.moveToFirst()) accountdacursorefnz(c) else null } finally { c.close() }
}

/**
 * Writes only limiteallegati and leaves the rest of the account row as stored. This lets the
 * probed limit be saved without a full save of the account.
 */
fun impostalimiteallegatifnz(archivio: ArchivioDb, contoid: Long, limite: Long): Unit = with(archivio) {
    val dati = ContentValues()
    dati.put("limiteallegati", limite)
    writableDatabase.update("conti", dati, "id=?", arrayOf(contoid.toString()))
}

/**
 * Changes only the sincronizzatuttecartelle flag, stored as 1 or 0.
 */
fun impostasincronizzatuttecartellefnz(archivio: ArchivioDb, contoid: Long, tutte: Boolean): Unit = with(archivio) {
    val dati = ContentValues()
    dati.put("sincronizzatuttecartelle", if (tutte) 1 else 0)
    writableDatabase.update("conti", dati, "id=?", arrayOf(contoid.toString()))
}

// Eliminazione conto: pulisce ricerca, file allegati dei messaggi, bozze.
fun eliminacontofnz(archivio: ArchivioDb, id: Long): Unit = with(archivio) {
    val db = writableDatabase
    // Search rows are removed through a subquery on messaggi, so this must run while the messages
    // still carry this contoid.
    db.execSQL("DELETE FROM ricerca WHERE docid IN (SELECT id FROM messaggi WHERE contoid=?)", arrayOf<Any>(id))
    val c = readableDatabase.rawQuery("SELECT id FROM messaggi WHERE contoid=?", arrayOf(id.toString()))
    // Attachment files are removed per message before the account row goes, because the lookup
    // depends on contoid still matching.
    try { while (c.moveToNext()) eliminafileallegatifnz(this, c.getLong(0)) } finally { c.close() }
    // The account's drafts are deleted before the account row itself, which goes last.
    db.delete("bozze", "contoid=?", arrayOf(id.toString()))
    db.delete("conti", "id=?", arrayOf(id.toString()))
}

// ============================================================
// CRUD cartelle
// ============================================================

fun elencacartellefnz(archivio: ArchivioDb, contoid: Long): List<Cartella> = with(archivio) {
    // Results are in ascending id order, and cartellapertipofnz relies on this to return the first
    // match. attivasync is true only for a stored 1.
    val risultato = ArrayList<Cartella>()
    val c = readableDatabase.rawQuery("SELECT * FROM cartelle WHERE contoid=? ORDER BY id", arrayOf(contoid.toString()))
    try {
        while (c.moveToNext()) {
            risultato.add(Cartella(
                id = numerocolfnz(c, "id"), contoid = numerocolfnz(c, "contoid"),
                nome = testocolfnz(c, "nome"), nomevisibile = testocolfnz(c, "nomevisibile"),
                tipo = testocolfnz(c, "tipo"), uidvalidity = numerocolfnz(c, "uidvalidity"),
                ultimouid = numerocolfnz(c, "ultimouid"), attivasync = numerocolfnz(c, "attivasync") == 1L
            ))
        }
    } finally { c.close() }
    return risultato
}

fun cartellaperidfnz(archivio: ArchivioDb, id: Long): Cartella? = with(archivio) {
    // Returns null when the id is unknown. Otherwise it builds the Cartella with the same column
    // mapping as elencacartellefnz.
    val c = readableDatabase.rawQuery("SELECT * FROM cartelle WHERE id=?", arrayOf(id.toString()))
    try {
        if (!c.moveToFirst()) return null
        return Cartella(
            id = numerocolfnz(c, "id"), contoid = numerocolfnz(c, "contoid"),
            nome = testocolfnz(c, "nome"), nomevisibile = testocolfnz(c, "nomevisibile"),
            tipo = testocolfnz(c, "tipo"), uidvalidity = numerocolfnz(c, "uidvalidity"),
            ultimouid = numerocolfnz(c, "ultimouid"), attivasync = numerocolfnz(c, "attivasync") == 1L
        )
    } finally { c.close() }
}

fun cartellapertipofnz(archivio: ArchivioDb, contoid: Long, tipo: String): Cartella? = with(archivio) {
    // Returns the first folder of that type by ascending id, or null if none has it.
    for (cart in elencacartellefnz(this, contoid)) if (cart.tipo == tipo) return cart
    return null
}

// Salva una cartella (insert se nuova, update se esistente per nome).
fun salvacartellafnz(archivio: ArchivioDb, k: Cartella): Long = with(archivio) {
    // The match is by contoid plus nome, not by k.id, so a folder with a new id but an already
    // stored name updates the existing row.
    val esistente = readableDatabase.rawQuery("SELECT id FROM cartelle WHERE contoid=? AND nome=?",
        arrayOf(k.contoid.toString(), k.nome))
    // 0 means no match, since row ids assigned by insert start at 1.
    var trovato = 0L
    try { if (esistente.moveToFirst()) trovato = esistente.getLong(0) } finally { esistente.close() }
    val dati = ContentValues()
    dati.put("nomevisibile", k.nomevisibile); dati.put("tipo", k.tipo)
    // Only nomevisibile and tipo are overwritten. uidvalidity, ultimouid and attivasync stay as
    // stored, so sync progress survives a folder refresh.
    if (trovato != 0L) {
        writableDatabase.update("cartelle", dati, "id=?", arrayOf(trovato.toString()))
        // k.id is replaced with the stored id, so the caller's object now refers to the existing
        // row.
        k.id = trovato
    } else {
        // contoid and nome are written only on insert, because on an update they already match the
        // found row.
        dati.put("contoid", k.contoid); dati.put("nome", k.nome)
        // A new folder starts with uidvalidity 0, ultimouid 0 and sync enabled.
        dati.put("uidvalidity", 0); dati.put("ultimouid", 0); dati.put("attivasync", 1)
        k.id = writableDatabase.insert("cartelle", null, dati)
    }
    return k.id
}

/**
 * Records sync progress for a folder. For example, after fetching up to UID 120 under uidvalidity
 * 5, the row stores 5 and 120, replacing the earlier pair.
 */
fun aggiornaultimouidfnz(archivio: ArchivioDb, cartellaid: Long, uidvalidity: Long, ultimouid: Long): Unit = with(archivio) {
    val dati = ContentValues()
    // Both values are written together, so ultimouid is always stored alongside the uidvalidity it
    // belongs to.
    dati.put("uidvalidity", uidvalidity); dati.put("ultimouid", ultimouid)
    writableDatabase.update("cartelle", dati, "id=?", arrayOf(cartellaid.toString()))
}

/**
 * Only attivasync changes. A folder switched off keeps its uidvalidity and ultimouid, so turning
 * it back on resumes from the stored UID.
 */
fun impostasincronizzacartellafnz(archivio: ArchivioDb, cartellaid: Long, attiva: Boolean): Unit = with(archivio) {
    val dati = ContentValues()
    dati.put("attivasync", if (attiva) 1 else 0)
    writableDatabase.update("cartelle", dati, "id=?", arrayOf(cartellaid.toString()))
}

/**
 * Unlike account deletion, no drafts are touched. Only the search rows, the attachment files and
 * the folder row are removed.
 */
fun eliminacartellafnz(archivio: ArchivioDb, id: Long): Unit = with(archivio) {
    val db = writableDatabase
    // As for accounts, search rows are cleared through messaggi before the folder row is deleted.
    db.execSQL("DELETE FROM ricerca WHERE docid IN (SELECT id FROM messaggi WHERE cartellaid=?)", arrayOf<Any>(id))
    val c = readableDatabase.rawQuery("SELECT id FROM messaggi WHERE cartellaid=?", arrayOf(id.toString()))
    try { while (c.moveToNext()) eliminafileallegatifnz(this, c.getLong(0)) } finally { c.close() }
    db.delete("cartelle", "id=?", arrayOf(id.toString()))
}

// Svuota tutti i messaggi locali di una cartella.
fun eliminamessaggilocalidicartellafnz(archivio: ArchivioDb, cartellaid: Long): Unit = with(archivio) {
    // Each message is removed one at a time through eliminamessaggiolocalefnz. The folder row
    // itself stays, including its uidvalidity and ultimouid.
    val c = readableDatabase.rawQuery("SELECT id FROM messaggi WHERE cartellaid=?", arrayOf(cartellaid.toString()))
    // A folder with no messages runs no deletions. Every matching message goes through the same
    // single-message removal used elsewhere.
    try { while (c.moveToNext()) eliminamessaggiolocalefnz(this, c.getLong(0)) } finally { c.close() }
}
