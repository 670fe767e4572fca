/*
 * Exports the headers of search-result messages to a document the user picks, either as a
 * semicolon-separated UTF-8 CSV or as a SQLite file with one table. Both exporters look up each
 * message's account address and folder display name in the archive, and use empty text when a
 * lookup returns null. The composable opens the system create-document picker and runs the chosen
 * exporter on the IO dispatcher. One busy flag disables both buttons during an export, and one
 * error text is shown below them.
 */
package it.dortalin.mail

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Esportazione CSV e SQLite dei risultati di ricerca.  Vengono esportate solo
 * le intestazioni dei messaggi: il testo del corpo e gli allegati non sono inclusi.
 */
fun csvescapafnz(valore: String): String {
    // A field is returned unchanged unless it contains the separator, a double quote, CR or LF.
    // For example, Hello passes through as it is.
    if (!valore.contains(';') && !valore.contains('"') && !valore.contains('\n') && !valore.contains('\r')) return valore
    // Inner quotes are doubled and the whole field is wrapped in quotes, so a;"b becomes "a;""b".
    return "\"" + valore.replace("\"", "\"\"") + "\""
}

/**
 * Scrive il CSV in streaming, una riga per messaggio.
 */
fun esportacsvfnz(ctx: Context, elenco: List<Messaggio>, destinazione: Uri) {
    val db = archiviofnz()
    val os = ctx.contentResolver.openOutputStream(destinazione)
        ?: throw IllegalStateException("Destinazione non valida")
    os.use { flusso ->
        // BOM UTF-8
        flusso.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))
        // The BOM goes straight to the raw stream before this writer wraps it, so it stays the
        // first three bytes of the file.
        val out = BufferedWriter(OutputStreamWriter(flusso, Charsets.UTF_8), 8192)
        out.write(listOf("Account", "Cartella", "Data", "Mittente", "Destinatari", "Cc",
            "Oggetto", "Letta", "Allegati", "UID", "MessageID").joinToString(";"))
        out.newLine()
        for (m in elenco) {
            // Both lookups run once per message. A null result becomes an empty column rather than
            // skipping the row.
            val acc = contoperidfnz(db, m.contoid)
            val car = cartellaperidfnz(db, m.cartellaid)
            // The CSV uses the long date format, while the SQLite export uses formatadatafnz, so
            // the two files can differ in the date column.
            val cols = listOf(acc?.indirizzo ?: "", car?.nomevisibile ?: "",
                formatadatalungafnz(m.dataora),
                m.mittente, m.destinatari, m.cc, m.oggetto,
                if (m.letto) "si" else "no", if (m.conallegati) "si" else "no",
                m.uid.toString(), m.messageid)
            out.write(cols.joinToString(";") { csvescapafnz(it) })
            out.newLine()
        }
        // Only the raw stream is closed by use. Without this flush, text still held in the
        // 8192-char buffer or the encoder would never reach the file.
        out.flush()
    }
}

/**
 * Il database viene creato nella cache e poi copiato nella destinazione.
 */
fun esportasqlitefnz(ctx: Context, elenco: List<Messaggio>, destinazione: Uri) {
    val db = archiviofnz()
    // The millisecond timestamp gives each export its own cache file. The delete below removes a
    // leftover file with the same name.
    val tmp = File(ctx.cacheDir, "esportazionericerca${System.currentTimeMillis()}.sqlite")
    if (tmp.exists()) tmp.delete()
    val out = SQLiteDatabase.openOrCreateDatabase(tmp, null)
    try {
        out.execSQL("CREATE TABLE risultati (account TEXT, cartella TEXT, data TEXT, mittente TEXT, destinatari TEXT, cc TEXT, oggetto TEXT, letta INTEGER, allegati INTEGER, uid INTEGER, messageid TEXT)")
        for (m in elenco) {
            val acc = contoperidfnz(db, m.contoid)
            val car = cartellaperidfnz(db, m.cartellaid)
            // Values are passed as bind arguments, so text with quotes needs no escaping. Booleans
            // are stored as 1 or 0.
            out.execSQL("INSERT INTO risultati (account, cartella, data, mittente, destinatari, cc, oggetto, letta, allegati, uid, messageid) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                arrayOf<Any?>(acc?.indirizzo ?: "", car?.nomevisibile ?: "", formatadatafnz(m.dataora),
                    m.mittente, m.destinatari, m.cc, m.oggetto,
                    if (m.letto) 1 else 0, if (m.conallegati) 1 else 0, m.uid, m.messageid))
        }
    } finally {
        // The database is closed before the copy so that its file is complete on disk. Errors from
        // closing are ignored.
        try { out.close() } catch (e: Exception) {}
    }
    try {
        val os = ctx.contentResolver.openOutputStream(destinazione)
            ?: throw IllegalStateException("Destinazione non valida")
        os.use { f ->
            FileInputStream(tmp).use { it.copyTo(f) }
        }
    } finally {
        // The temporary file is removed whether the copy succeeds or throws.
        try { tmp.delete() } catch (e: Exception) {}
    }
}

/**
 * Due pulsanti affiancati per esportare in CSV o in SQLite le intestazioni
 * dell'elenco ricevuto.
 */
@Composable
fun sezioneesportazionerisultatifnz(elenco: List<Messaggio>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberUpdatedState: l'esportazione legge sempre l'elenco piu' recente
    val elencoattuale by rememberUpdatedState(elenco)
    var inesportazione by remember { mutableStateOf(false) }
    var errore by remember { mutableStateOf("") }
    // The uri is null when the user cancels the picker. In that case no state changes and no
    // export starts.
    val csvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) {
            errore = ""
            inesportazione = true
            scope.launch {
                try {
                    // An exception from the exporter comes back out of withContext and is turned
                    // into the shown error text. finally always clears the busy flag.
                    withContext(Dispatchers.IO) { esportacsvfnz(context, elencoattuale, uri) }
                } catch (e: Exception) {
                    errore = traducierrorefnz(e)
                } finally {
                    inesportazione = false
                }
            }
        }
    }
    val sqliteLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null) {
            errore = ""
            inesportazione = true
            scope.launch {
                try {
                    withContext(Dispatchers.IO) { esportasqlitefnz(context, elencoattuale, uri) }
                } catch (e: Exception) {
                    errore = traducierrorefnz(e)
                } finally {
                    inesportazione = false
                }
            }
        }
    }
    Row(verticalAlignment = Alignment.Top) {
        TextButton(
            onClick = { csvLauncher.launch("risultati_ricerca.csv") },
            enabled = !inesportazione
        ) { Text(if (inesportazione) "Esportazione..." else "Esporta CSV") }
        TextButton(
            onClick = { sqliteLauncher.launch("risultati_ricerca.sqlite") },
            enabled = !inesportazione
        ) { Text(if (inesportazione) "Esportazione..." else "Esporta SQLite") }
    }
    Text("Esporta le intestazioni (mittente, destinatari, oggetto, data, UID, ecc.) dei risultati attuali, o solo dei selezionati se una selezione e' attiva. Il testo del messaggio e gli allegati non sono inclusi.")
    // The error stays visible until the next export begins, which resets it to empty.
    if (errore.length > 0) Text(errore)
}
