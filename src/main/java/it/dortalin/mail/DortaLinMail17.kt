package it.dortalin.mail

import java.io.File

var glodimensioneblocoricercafnz = 50
var glolimitemassimoricercafnz = 500

fun ArchivioDb.cercaidlocalefnz(testo:String, contoid:Long, cartellaid:Long, mittente:String, dalmillis:Long, conallegati:Boolean, nonlette:Boolean, operatoreor:Boolean = false, alblocco:(List<Long>) -> Unit = {}, altotale:(Int) -> Unit = {}, continua:() -> Boolean = {true}): List<Long> {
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
    altotale(minOf(totale, glolimitemassimoricercafnz))
    val risultati = mutableListOf<Long>()
    var saltati = 0
    while (saltati < glolimitemassimoricercafnz && continua()) {
        val blocco = mutableListOf<Long>()
        // Pages are fetched newest first with OFFSET. The loop stops once the skipped count
        // reaches the limit, so 50 and 500 give at most 10 pages and 500 ids.
        val curs = readableDatabase.rawQuery("SELECT id FROM messaggi $filtro ORDER BY dataora DESC LIMIT $glodimensioneblocoricercafnz OFFSET $saltati", argomenti.toTypedArray())
        try {
            while (curs.moveToNext()) blocco.add(curs.getLong(0))
        } finally { curs.close() }
        if (blocco.isEmpty()) break
        risultati.addAll(blocco)
        alblocco(blocco)
        saltati += glodimensioneblocoricercafnz
        // A short page means no rows are left, which saves one empty query.
        if (blocco.size < glodimensioneblocoricercafnz) break
    }
    return risultati
}

fun ArchivioDb.contamessaggicartellafnz(cartellaid:Long): Int {
    val curs = readableDatabase.rawQuery("SELECT COUNT(*) FROM messaggi WHERE cartellaid=?", arrayOf(cartellaid.toString()))
    try {
        return if (curs.moveToFirst()) curs.getInt(0) else 0
    } finally { curs.close() }
}

fun ArchivioDb.minuidcartellafnz(cartellaid:Long): Long {
    val curs = readableDatabase.rawQuery("SELECT MIN(uid) FROM messaggi WHERE cartellaid=?", arrayOf(cartellaid.toString()))
    try {
        // MIN over an empty folder is NULL, which is returned as 0.
        return if (curs.moveToFirst() && !curs.isNull(0)) curs.getLong(0) else 0L
    } finally { curs.close() }
}


fun ArchivioDb.spaziooccupatofnz(): Long {
    var totale = contesto.getDatabasePath("nasosanmail.db").length()
    val cartella = File(contesto.filesDir, "allegati")
    if (cartella.exists()) totale += cartella.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
    return totale
}

fun ArchivioDb.pulisciarchiviofnz(giorni:Int, mbmassimi:Int) {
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
            daeliminare.forEach { eliminamessaggiolocalefnz(it) }
        }
        var tentativi = 0
        // Free space is measured again after each round. At most 200 rounds of 50 run, so one call
        // removes at most 10,000 of the oldest messages.
        while (mbmassimi > 0 && spaziooccupatofnz() > mbmassimi * 1024L * 1024L && tentativi < 200) {
            val curs = readableDatabase.rawQuery("SELECT id FROM messaggi ORDER BY dataora ASC LIMIT 50", null)
            val blocco = mutableListOf<Long>()
            try {
                while (curs.moveToNext()) blocco.add(curs.getLong(0))
            } finally { curs.close() }
            if (blocco.isEmpty()) break
            blocco.forEach { eliminamessaggiolocalefnz(it) }
            tentativi++
        }
        // The count covers only messages removed by age, not those removed for size.
        registralogfnz("pulisciarchiviofnz","pulizia","ok","rimossi "+daeliminare.size+" vecchi")
    } catch (errore:Exception) {
        registralogfnz("pulisciarchiviofnz","pulizia","errore",errore.javaClass.simpleName)
    }
}
