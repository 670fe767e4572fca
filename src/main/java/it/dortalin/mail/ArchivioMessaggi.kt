/*
 * Keeps the local mail store on top of ArchivioDb. It holds message rows in messaggi, a matching
 * search row in ricerca under the same id, attachment rows in allegati with their files under
 * filesDir, and drafts in bozze. Every function reaches the archive's readable or writable
 * database through with(archivio), and every message read goes through messaggiodacursorefnz, so
 * column names must match across inserts, updates and reads. A message is first inserted with its
 * headers and later completed by aggiornacorpofnz. Deleting a message removes its folder, search
 * row and message row by the one shared id.
 */
package it.dortalin.mail

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File

// ============================================================
// Estensioni di ArchivioDb
// ============================================================
// messaggi locali, indice di ricerca, allegati e bozze.

private fun messaggiodacursorefnz(c: Cursor): Messaggio {
    // Maps one cursor row to a Messaggio by column name. The four flag columns become true only
    // when the stored value is exactly 1, so any other stored number reads as false.
    return Messaggio(
        id = numerocolfnz(c, "id"),
        contoid = numerocolfnz(c, "contoid"),
        cartellaid = numerocolfnz(c, "cartellaid"),
        uid = numerocolfnz(c, "uid"),
        messageid = testocolfnz(c, "messageid"),
        mittente = testocolfnz(c, "mittente"),
        destinatari = testocolfnz(c, "destinatari"),
        cc = testocolfnz(c, "cc"),
        oggetto = testocolfnz(c, "oggetto"),
        dataora = numerocolfnz(c, "dataora"),
        letto = numerocolfnz(c, "letto") == 1L,
        contrassegnato = numerocolfnz(c, "contrassegnato") == 1L,
        conallegati = numerocolfnz(c, "conallegati") == 1L,
        anteprima = testocolfnz(c, "anteprima"),
        corpotesto = testocolfnz(c, "corpotesto"),
        corpohtml = testocolfnz(c, "corpohtml"),
        scaricato = numerocolfnz(c, "scaricato") == 1L,
        dimensione = numerocolfnz(c, "dimensione")
    )
}

/** Elimina la cartella con i file allegati di un messaggio. */
fun eliminafileallegatifnz(archivio: ArchivioDb, messaggioid: Long): Unit = with(archivio) {
    // Attachment files live under filesDir/allegati/<messaggioid>, and the whole folder is
    // removed.
    val dir = File(contesto.filesDir, "allegati/$messaggioid")
    // deleteRecursively empties the folder before removing it. When the folder was never created
    // nothing happens, so calling this for a message without attachments does nothing.
    if (dir.exists()) dir.deleteRecursively()
}

// ---------- messaggi scaricati ----------

/** Inserisce un messaggio scaricato; se esiste già viene ignorato. */
fun inseriscimessaggiofnz(archivio: ArchivioDb, m: Messaggio): Long = with(archivio) {
    // Booleans are written as 1 or 0, matching the == 1L reads in messaggiodacursorefnz. The id
    // field is left out so the database assigns it.
    val v = ContentValues().apply {
        put("contoid", m.contoid)
        put("cartellaid", m.cartellaid)
        put("uid", m.uid)
        put("messageid", m.messageid)
        put("mittente", m.mittente)
        put("destinatari", m.destinatari)
        put("cc", m.cc)
        put("oggetto", m.oggetto)
        put("dataora", m.dataora)
        put("letto", if (m.letto) 1 else 0)
        put("contrassegnato", if (m.contrassegnato) 1 else 0)
        put("conallegati", if (m.conallegati) 1 else 0)
        put("anteprima", m.anteprima)
        put("corpotesto", m.corpotesto)
        put("corpohtml", m.corpohtml)
        put("scaricato", if (m.scaricato) 1 else 0)
        put("dimensione", m.dimensione)
    }
    // With CONFLICT_IGNORE a duplicate row is not written and the call returns -1. The search row
    // is then skipped, m.id stays unchanged, and the caller gets -1.
    val id = writableDatabase.insertWithOnConflict(
        "messaggi", null, v, SQLiteDatabase.CONFLICT_IGNORE
    )
    if (id > 0) {
        // The caller's object gets the new id written back, so it can be passed straight on to
        // aggiornacorpofnz or the attachment functions.
        m.id = id
        // alimenta l'indice di ricerca
        val r = ContentValues().apply {
            // The search row takes the message's own id as docid. aggiornacorpofnz and
            // eliminamessaggiolocalefnz find it by that key.
            put("docid", id)
            put("mittente", m.mittente)
            // Recipients and cc share one search column, joined with a space, so a search there
            // matches either.
            put("destinatari", "${m.destinatari} ${m.cc}")
            put("oggetto", m.oggetto)
            put("corpo", m.corpotesto)
        }
        // At insert time corpo holds whatever body text m already carries. aggiornacorpofnz
        // overwrites it once the full body is stored.
        writableDatabase.insert("ricerca", null, r)
    }
    return id
}

/**
 * Stores the downloaded body of an existing message and marks it as scaricato. An id with no row
 * changes nothing in either table.
 */
fun aggiornacorpofnz(archivio: ArchivioDb,
    id: Long,
    testo: String,
    html: String,
    anteprima: String,
    conallegati: Boolean
): Unit = with(archivio) {
    val v = ContentValues().apply {
        put("corpotesto", testo)
        put("corpohtml", html)
        put("anteprima", anteprima)
        put("conallegati", if (conallegati) 1 else 0)
        put("scaricato", 1)
    }
    writableDatabase.update("messaggi", v, "id=?", arrayOf(id.toString()))

    val r = ContentValues().apply { put("corpo", testo) }
    // Only the body text goes to the search row. Sender, recipients and subject keep the values
    // set at insert.
    writableDatabase.update("ricerca", r, "docid=?", arrayOf(id.toString()))
}

/**
 * Reads every column of one message by local id, or returns null when no row matches. The cursor
 * is closed in finally, which also covers the early return.
 */
fun messaggioperidfnz(archivio: ArchivioDb, id: Long): Messaggio? = with(archivio) {
    val c = readableDatabase.rawQuery(
        "SELECT * FROM messaggi WHERE id=?", arrayOf(id.toString())
    )
    try {
        if (!c.moveToFirst()) return null
        return messaggiodacursorefnz(c)
    } finally {
        c.close()
    }
}

/** Il messaggio corrispondente a un UID del server. */
fun messaggioperuidfnz(archivio: ArchivioDb, cartellaid: Long, uid: Long): Messaggio? = with(archivio) {
    // The lookup filters on both cartellaid and uid, so the same uid under another folder is a
    // different row. Only the first matching row is returned.
    val c = readableDatabase.rawQuery(
        "SELECT $glocolonnelista FROM messaggi WHERE cartellaid=? AND uid=?",
        arrayOf(cartellaid.toString(), uid.toString())
    )
    try {
        if (!c.moveToFirst()) return null
        return messaggiodacursorefnz(c)
    } finally {
        c.close()
    }
}

/**
 * Runs the list queries shared by the paged and id-based callers; each result row becomes a
 * Messaggio in cursor order, and no rows gives an empty list. The paged callers put LIMIT and
 * OFFSET into the SQL text from Int values: limite 50 with scostamento 100 returns the 101st to
 * 150th newest messages.
 */
private fun elencadaqueryfnz(archivio: ArchivioDb, sql: String, arg: Array<String>): List<Messaggio> = with(archivio) {
    val out = mutableListOf<Messaggio>()
    val c = readableDatabase.rawQuery(sql, arg)
    try {
        while (c.moveToNext()) out.add(messaggiodacursorefnz(c))
    } finally {
        c.close()
    }
    return out
}

/** Messaggi di una cartella, più recenti prima, a pagine. */
fun elencamessaggifnz(archivio: ArchivioDb,
    cartellaid: Long, limite: Int, scostamento: Int
): List<Messaggio> = elencadaqueryfnz(archivio,
    "SELECT $glocolonnelista FROM messaggi WHERE cartellaid=? " +
        "ORDER BY dataora DESC LIMIT $limite OFFSET $scostamento",
    arrayOf(cartellaid.toString())
)

/**
 * I messaggi di tutte le cartelle di tipo INBOX insieme,
 * più recenti prima, a pagine.
 */
fun elencamessaggiunificatifnz(archivio: ArchivioDb,
    limite: Int, scostamento: Int
): List<Messaggio> = elencadaqueryfnz(archivio,
    "SELECT $glocolonnelista FROM messaggi " +
        "WHERE cartellaid IN " +
        "(SELECT id FROM cartelle WHERE tipo='INBOX') " +
        "ORDER BY dataora DESC LIMIT $limite OFFSET $scostamento",
    emptyArray()
)

/** Messaggi per elenco di id. */
fun elencamessaggiperidfnz(archivio: ArchivioDb, ids: List<Long>): List<Messaggio> = with(archivio) {
    val out = mutableListOf<Messaggio>()
    // Keeps the order of ids and skips ids that have no row. It runs one query per id.
    for (id in ids) messaggioperidfnz(this, id)?.let { out.add(it) }
    return out
}

/**
 * Results come back by date, newest first, not in the order of ids. Unknown ids are simply absent
 * from the result.
 */
fun elencamessaggiliteperidfnz(archivio: ArchivioDb, ids: List<Long>): List<Messaggio> = with(archivio) {
    // Returns early because an empty list would produce IN (), which is not valid SQL.
    if (ids.isEmpty()) return mutableListOf()
    // The ids are Long values, so the joined list holds only digits and commas. For example, [4,
    // 9] becomes IN (4,9).
    val lista = ids.joinToString(",")
    return elencadaqueryfnz(this,
        "SELECT $glocolonnelista FROM messaggi WHERE id IN ($lista) ORDER BY dataora DESC",
        emptyArray()
    )
}

/**
 * Counts the unread messages of one folder, where unread means letto stored as 0.
 */
fun contanonlettifnz(archivio: ArchivioDb, cartellaid: Long): Int = with(archivio) {
    val c = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM messaggi WHERE cartellaid=? AND letto=0",
        arrayOf(cartellaid.toString())
    )
    try {
        // COUNT(*) returns one row even when nothing matches, so the 0 branch is only a fallback.
        return if (c.moveToFirst()) c.getInt(0) else 0
    } finally {
        c.close()
    }
}

/**
 * Follows the same pattern as contanonlettifnz, but counts rows whose contrassegnato is stored as
 * 1.
 */
fun contacontrassegnatifnz(archivio: ArchivioDb, cartellaid: Long): Int = with(archivio) {
    val c = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM messaggi WHERE cartellaid=? AND contrassegnato=1",
        arrayOf(cartellaid.toString())
    )
    try {
        return if (c.moveToFirst()) c.getInt(0) else 0
    } finally {
        c.close()
    }
}

// ---------- flag (aggiornamenti locali) ----------

fun impostalettolocalefnz(archivio: ArchivioDb, id: Long, letto: Boolean): Unit = with(archivio) {
    // Only the local row changes here.
    val v = ContentValues().apply { put("letto", if (letto) 1 else 0) }
    writableDatabase.update("messaggi", v, "id=?", arrayOf(id.toString()))
}

fun impostacontrassegnolocalefnz(archivio: ArchivioDb, id: Long, contrassegnato: Boolean): Unit = with(archivio) {
    val v = ContentValues().apply { put("contrassegnato", if (contrassegnato) 1 else 0) }
    writableDatabase.update("messaggi", v, "id=?", arrayOf(id.toString()))
}

fun eliminamessaggiolocalefnz(archivio: ArchivioDb, id: Long): Unit = with(archivio) {
    // All three deletions use the same message id: the attachment folder, the search row, then the
    // message row.
    eliminafileallegatifnz(this, id)
    writableDatabase.delete("ricerca", "docid=?", arrayOf(id.toString()))
    writableDatabase.delete("messaggi", "id=?", arrayOf(id.toString()))
}

// ---------- allegati ----------

fun salvaallegatifnz(archivio: ArchivioDb, messaggioid: Long, lista: List<Allegato>): Unit = with(archivio) {
    // The message's whole attachment set is replaced, so every save gives the rows new ids. Each
    // Allegato passed in gets its new id and messaggioid written back.
    writableDatabase.delete("allegati", "messaggioid=?", arrayOf(messaggioid.toString()))
    for (a in lista) {
        // The incoming Allegato's own id is not written. Only the listed fields are stored, and
        // the database assigns a fresh id.
        val v = ContentValues().apply {
            put("messaggioid", messaggioid)
            put("nome", a.nome)
            put("tipomime", a.tipomime)
            put("dimensione", a.dimensione)
            put("percorsoparte", a.percorsoparte)
            put("percorsolocale", a.percorsolocale)
        }
        // insert returns -1 on failure, and in that case a.id gets that value.
        a.id = writableDatabase.insert("allegati", null, v)
        a.messaggioid = messaggioid
    }
}

/**
 * ORDER BY id keeps the attachments in a stable order between calls. A message without attachment
 * rows gives an empty list.
 */
fun elencaallegatifnz(archivio: ArchivioDb, messaggioid: Long): List<Allegato> = with(archivio) {
    val out = mutableListOf<Allegato>()
    val c = readableDatabase.rawQuery(
        "SELECT * FROM allegati WHERE messaggioid=? ORDER BY id",
        arrayOf(messaggioid.toString())
    )
    try {
        while (c.moveToNext()) {
            out.add(
                Allegato(
                    id = numerocolfnz(c, "id"),
                    messaggioid = numerocolfnz(c, "messaggioid"),
                    nome = testocolfnz(c, "nome"),
                    tipomime = testocolfnz(c, "tipomime"),
                    dimensione = numerocolfnz(c, "dimensione"),
                    percorsoparte = testocolfnz(c, "percorsoparte"),
                    percorsolocale = testocolfnz(c, "percorsolocale")
                )
            )
        }
    } finally {
        c.close()
    }
    return out
}

/**
 * Records where one attachment was stored on the device. The other columns of the row are left
 * unchanged.
 */
fun impostapercorsoallegatofnz(archivio: ArchivioDb, id: Long, percorso: String): Unit = with(archivio) {
    val v = ContentValues().apply { put("percorsolocale", percorso) }
    writableDatabase.update("allegati", v, "id=?", arrayOf(id.toString()))
}

// ---------- bozze ----------

fun salvabozzafnz(archivio: ArchivioDb, id: Long, contoid: Long, dati: String): Long = with(archivio) {
    // modificata takes the current time in milliseconds, so elencabozzefnz lists the most recently
    // saved draft first.
    val v = ContentValues().apply {
        put("contoid", contoid)
        put("dati", dati)
        put("modificata", System.currentTimeMillis())
    }
    // An id of 0 marks a new draft, which gets the id from insert (-1 on failure). Otherwise the
    // given id is returned, even if no row matched the update.
    return if (id == 0L) {
        // The id is not among the values, so the database assigns the new draft's id.
        writableDatabase.insert("bozze", null, v)
    } else {
        writableDatabase.update("bozze", v, "id=?", arrayOf(id.toString()))
        id
    }
}

fun elencabozzefnz(archivio: ArchivioDb): List<BozzaDb> = with(archivio) {
    val out = mutableListOf<BozzaDb>()
    // null is passed as the arguments because the query has no placeholders.
    val c = readableDatabase.rawQuery(
        "SELECT * FROM bozze ORDER BY modificata DESC", null
    )
    try {
        while (c.moveToNext()) {
            out.add(
                BozzaDb(
                    id = numerocolfnz(c, "id"),
                    contoid = numerocolfnz(c, "contoid"),
                    dati = testocolfnz(c, "dati"),
                    modificata = numerocolfnz(c, "modificata")
                )
            )
        }
    } finally {
        c.close()
    }
    return out
}

/**
 * All drafts are loaded and filtered in memory.
 */
fun bozzaperidfnz(archivio: ArchivioDb, id: Long): BozzaDb? =
    elencabozzefnz(archivio).firstOrNull { it.id == id }

/**
 * An unknown id deletes nothing.
 */
fun eliminabozzafnz(archivio: ArchivioDb, id: Long): Unit = with(archivio) {
    writableDatabase.delete("bozze", "id=?", arrayOf(id.toString()))
}
