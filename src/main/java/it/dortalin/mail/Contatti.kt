/*
 * Keeps a local address book in the contatti table, where addresses harvested from message headers
 * and contacts fetched from Microsoft Graph both go through salvaorecuperacontattofnz, which
 * updates the row matched by address or inserts a new one. Manual entry, listing, searching and
 * deleting read or write the same table directly. A one-time backfill walks every stored message
 * of each account and feeds its sender, recipient and cc fields through the same extraction used
 * for new mail, then sets a preference flag. Extraction, backfill and sync log failures as
 * warnings instead of throwing them.
 */
package it.dortalin.mail

import android.content.ContentValues
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun salvaorecuperacontattofnz(archivio: ArchivioDb, indirizzo: String, nome: String, provenienza: String): Long {
    val db = archivio.readableDatabase
    var idEsistente = 0L
    var nomeEsistente = ""
    // The match is exact, so both callers shown here lowercase and trim the address before
    // calling.
    val cursore = db.rawQuery("SELECT id, nome FROM contatti WHERE indirizzo=?", arrayOf(indirizzo))
    try {
        if (cursore.moveToFirst()) {
            idEsistente = cursore.getLong(0)
            nomeEsistente = cursore.getString(1) ?: ""
        }
    } finally {
        cursore.close()
    }
    val nomeDaUsare = if (nome.isNotEmpty()) nome else nomeEsistente
    val valori = ContentValues().apply {
        put("indirizzo", indirizzo)
        put("nome", nomeDaUsare)
        put("provenienza", provenienza)
        put("ultimouso", System.currentTimeMillis())
    }
    if (idEsistente == 0L) {
        // On insert the result is whatever SQLiteDatabase.insert returns, which is -1 if the
        // insert fails.
        return archivio.writableDatabase.insert("contatti", null, valori)
    }
    archivio.writableDatabase.update("contatti", valori, "id=?", arrayOf(idEsistente.toString()))
    return idEsistente
}

fun elencacontattifnz(archivio: ArchivioDb): List<Contatto> {
    val elenco = ArrayList<Contatto>()
    val cursore = archivio.readableDatabase.rawQuery(
        "SELECT id, indirizzo, nome, provenienza, ultimouso FROM contatti ORDER BY CASE WHEN nome='' THEN indirizzo ELSE nome END COLLATE NOCASE",
        null
    )
    try {
        while (cursore.moveToNext()) elenco.add(contattodacursorefnz(cursore))
    } finally {
        cursore.close()
    }
    return elenco
}

fun cercacontattifnz(archivio: ArchivioDb, filtro: String): List<Contatto> {
    // Wrapping the trimmed filter in % makes LIKE match substrings of name or address, and a blank
    // filter becomes "%%", which matches every row; results come most recently used first.
    val termine = "%${filtro.trim()}%"
    val elenco = ArrayList<Contatto>()
    val cursore = archivio.readableDatabase.rawQuery(
        "SELECT id, indirizzo, nome, provenienza, ultimouso FROM contatti WHERE nome LIKE ? OR indirizzo LIKE ? ORDER BY ultimouso DESC",
        arrayOf(termine, termine)
    )
    try {
        while (cursore.moveToNext()) elenco.add(contattodacursorefnz(cursore))
    } finally {
        cursore.close()
    }
    return elenco
}

fun eliminacontattofnz(archivio: ArchivioDb, id: Long) {
    archivio.writableDatabase.delete("contatti", "id=?", arrayOf(id.toString()))
}

/**
 * Returns an Italian error message, or an empty string once the row is written. id 0 inserts a new
 * row and any other id overwrites that row. The address is trimmed and lowercased before
 * validation, the same form harvested addresses are stored in.
 */
fun salvacontattomanualefnz(archivio: ArchivioDb, id: Long, indirizzo: String, nome: String): String {
    val indirizzoNorm = indirizzo.trim().lowercase()
    if (indirizzoNorm.isEmpty()) return "Indirizzo obbligatorio."
    if (!indirizzovalidofnz(indirizzoNorm)) return "Indirizzo non valido."
    val valori = ContentValues().apply {
        put("indirizzo", indirizzoNorm)
        put("nome", nome.trim())
        put("provenienza", "manuale")
        put("ultimouso", System.currentTimeMillis())
    }
    if (id == 0L) {
        archivio.writableDatabase.insert("contatti", null, valori)
    } else {
        archivio.writableDatabase.update("contatti", valori, "id=?", arrayOf(id.toString()))
    }
    return ""
}

/**
 * Column positions must match the SELECT lists in elencacontattifnz and cercacontattifnz; a null
 * provenienza reads as "locale".
 */
private fun contattodacursorefnz(c: android.database.Cursor): Contatto {
    return Contatto(
        id = c.getLong(0),
        indirizzo = c.getString(1) ?: "",
        nome = c.getString(2) ?: "",
        provenienza = c.getString(3) ?: "locale",
        ultimouso = c.getLong(4)
    )
}

/**
 * For each raw entry in the sender, to and cc fields, keeps the bare address in lowercase, skips
 * invalid ones and the account's own address, and upserts it with the name parsed from the entry
 * and source "locale". An exception stops the rest of this message and is only logged.
 */
fun estraicontattidamessaggiofnz(m: Messaggio, indirizzoproprio: String) {
    try {
        val archivio = archiviofnz()
        val proprio = indirizzoproprio.lowercase().trim()
        val campi = listOf(m.mittente, m.destinatari, m.cc)
        for (campo in campi) {
            if (campo.isEmpty()) continue
            for (grezzo in separaindirizzifnz(campo)) {
                val indirizzo = soloindirizzofnz(grezzo).lowercase().trim()
                if (indirizzo.isEmpty() || !indirizzovalidofnz(indirizzo)) continue
                if (indirizzo == proprio) continue
                val nome = nomedaindirizzofnz(grezzo)
                salvaorecuperacontattofnz(archivio, indirizzo, nome, "locale")
            }
        }
    } catch (e: Exception) {
        registralogfnz("estraicontattidamessaggiofnz", "raccolta contatti da messaggio", "warn", e.javaClass.simpleName)
    }
}

fun avviabackfillrubricasenecessariofnz() {
    val applicazione = gloappcontext ?: return
    val preferenze = prefimpostazionifnz(applicazione)
    // The flag is set only after every account finishes without an exception, so a failed run is
    // attempted again on the next call.
    if (preferenze.getBoolean("rubricabackfillfatta", false)) return
    try {
        val archivio = archiviofnz()
        val conti = elencacontifnz(archivio)
        for (conto in conti) {
            val cursore = archivio.readableDatabase.rawQuery(
                "SELECT mittente, destinatari, cc FROM messaggi WHERE contoid=?",
                arrayOf(conto.id.toString())
            )
            try {
                while (cursore.moveToNext()) {
                    val mittente = cursore.getString(0) ?: ""
                    val destinatari = cursore.getString(1) ?: ""
                    val cc = cursore.getString(2) ?: ""
                    // Messaggio usato solo per passare gli indirizzi all'estrazione
                    val finto = Messaggio(mittente = mittente, destinatari = destinatari, cc = cc)
                    // Passing the account's address excludes the owner from its own contacts.
                    estraicontattidamessaggiofnz(finto, conto.indirizzo)
                }
            } finally {
                cursore.close()
            }
        }
        preferenze.edit().putBoolean("rubricabackfillfatta", true).apply()
        registralogfnz("avviabackfillrubricasenecessariofnz", "backfill rubrica da mail gia' scaricate", "ok", "completato")
    } catch (e: Exception) {
        registralogfnz("avviabackfillrubricasenecessariofnz", "backfill rubrica da mail gia' scaricate", "warn", e.javaClass.simpleName)
    }
}

/**
 * Runs only for oauth2microsoft accounts. It pages through the contacts 250 at a time, following
 * the next-page link, and upserts every valid address of each contact with its displayName and
 * source "microsoft". totale counts addresses, not contacts.
 */
fun sincronizzacontattimicrosoftfnz(a: Account) {
    if (a.tipoaccesso != "oauth2microsoft") return
    try {
        val token = tokenaccessovalidofnz(a)
        val archivio = archiviofnz()
        var totale = 0
        var urlCorrente: String? = "https://graph.microsoft.com/v1.0/me/contacts?\$select=displayName,emailAddresses&\$top=250"
        while (urlCorrente != null) {
            val conn = URL(urlCorrente).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "GET"
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.setRequestProperty("Authorization", "Bearer $token")
                val codice = conn.responseCode
                if (codice !in 200..299) {
                    registralogfnz("sincronizzacontattimicrosoftfnz", "richiesta Graph", "warn", "${a.indirizzo} http $codice")
                    // Ends the whole sync without the success log. Contacts saved from earlier
                    // pages remain, and the finally block still disconnects.
                    return
                }
                val corpo = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                val risposta = JSONObject(corpo)
                val elenco = risposta.optJSONArray("value")
                if (elenco != null) {
                    for (i in 0 until elenco.length()) {
                        val voce = elenco.getJSONObject(i)
                        val nomeCompleto = voce.optString("displayName", "")
                        // Contacts with no emailAddresses array are skipped.
                        val indirizzi = voce.optJSONArray("emailAddresses") ?: continue
                        for (j in 0 until indirizzi.length()) {
                            val indirizzo = indirizzi.getJSONObject(j).optString("address", "").lowercase().trim()
                            if (indirizzo.isEmpty() || !indirizzovalidofnz(indirizzo)) continue
                            salvaorecuperacontattofnz(archivio, indirizzo, nomeCompleto, "microsoft")
                            totale++
                        }
                    }
                }
                // Graph indica la pagina successiva in @odata.nextLink; vuoto all'ultima pagina
                val prossimo = risposta.optString("@odata.nextLink", "")
                urlCorrente = if (prossimo.isEmpty()) null else prossimo
            } finally {
                conn.disconnect()
            }
        }
        registralogfnz("sincronizzacontattimicrosoftfnz", "sync contatti Microsoft", "ok", "${a.indirizzo} contatti $totale")
    } catch (e: Exception) {
        registralogfnz("sincronizzacontattimicrosoftfnz", "sync contatti Microsoft", "warn", "${a.indirizzo} ${e.javaClass.simpleName}")
    }
}
