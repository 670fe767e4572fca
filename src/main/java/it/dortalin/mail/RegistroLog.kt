/*
 * Keeps an on-demand diagnostic log as one JSON array file in the app's files/log folder, switched
 * on and off by a preference. registralogfnz is the entry point. It checks for an application
 * context and the preference, and then scrivivocelogfnz reads the whole file, moving a damaged
 * file aside, appends the entry, trims the list with ruotavocifnz and writes it back through a
 * temporary file and a rename. The crash handler records an entry before it hands over to the
 * previous handler. Sharing through FileProvider and saving to a folder the user picked both use
 * the good file, or the backup when only that exists.
 */
package it.dortalin.mail

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.io.File
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

// Registrazione, recupero e condivisione del log diagnostico.
// Registro unico su disco, a comando: l'utente vede esattamente ciò che registra,
// nulla per default. JSON valido sempre: scrittura su file temporaneo + rename, con
// backup di rimessa se il file esistente è danneggiato. Crash: il log viene scritto
// PRIMA di passare all'handler precedente. Condivisione tramite
// FileProvider (content://), niente file:// semplici.

var glonomeprefslog = "cfg_DortaLinMail"
/**
 * Key of the on/off flag in the glonomeprefslog preferences, read on every registralogfnz call.
 */
var glochiavelogattivo = "log_attivo"
/**
 * percorsosalvataggiovalidofnz reads this key, and azzerapercorsosalvataggiofnz removes it.
 */
var glochiavelogpercorso = "log_save_path"
var glonomefilelog = "log_DortaLinMail.json"
/**
 * Only one backup of a damaged log exists, and each new corruption overwrites it.
 */
var glonomefiledanneggiato = "log_DortaLinMail_danneggiato.json"

/**
 * Cap on the number of entries that ruotavocifnz keeps.
 */
var glovoicimaxlog = 500
/**
 * Counted in characters, not bytes, of each dettaglio.
 */
var glolunghezzamaxdettaglio = 1500

/**
 * attivalogfnz and fermalogfnz set this, but registralogfnz decides from the stored preference,
 * not from this flag.
 */
var glologattivo = false
var glosessionelog = ""
var glocrashinstallato = false
/**
 * The handler found before ours, called after the crash entry is written; it may be null.
 */
var glogestoreprecedente: Thread.UncaughtExceptionHandler? = null

var gloduratapressionelog = 5000L

/**
 * Defaults to false, so nothing is logged until attivalogfnz stores true.
 */
fun logattivofnz(ctx: Context): Boolean =
    ctx.getSharedPreferences(glonomeprefslog, Context.MODE_PRIVATE)
        .getBoolean(glochiavelogattivo, false)

fun cartellalogfnz(ctx: Context): File {
    val dir = File(ctx.filesDir, "log")
    // The folder is created on first use, so later writes find it.
    if (!dir.exists()) dir.mkdirs()
    return dir
}

// Legge l'elenco esistente; se il file è illeggibile/danneggiato lo mette da parte
// (backup) e riparte da zero.
fun leggielencologfnz(cartella: File, file: File): JSONArray {
    // A missing file gives an empty list without making any backup.
    if (!file.exists()) return JSONArray()
    return try {
        // Any parse failure, including an empty file, leads here.
        JSONArray(file.readText(Charsets.UTF_8))
    } catch (e: Exception) {
        try {
            // Only one backup is kept, and a later corruption overwrites it. The empty list
            // returned means the next write replaces the damaged file.
            file.copyTo(File(cartella, glonomefiledanneggiato), overwrite = true)
        } catch (_: Exception) {
        }
        JSONArray()
    }
}

// Limita a glovoicimaxlog voci, dando precedenza agli errori: gli ERRORE/WARN restano
// se stanno in finestra, eliminando prima le voci OK. Se
// nemmeno gli errori entrano nel limite, restano i più recenti.
fun ruotavocifnz(elenco: JSONArray): JSONArray {
    // At or under the cap, the same array comes back unchanged.
    if (elenco.length() <= glovoicimaxlog) return elenco
    val indicierrori = ArrayList<Int>()
    val indicialtri = ArrayList<Int>()
    for (i in 0 until elenco.length()) {
        // A missing "esito" counts as an ordinary entry, not an error.
        val esito = elenco.getJSONObject(i).optString("esito", "").uppercase()
        if (esito == "ERRORE" || esito == "WARN") indicierrori.add(i) else indicialtri.add(i)
    }
    val tenuti = HashSet<Int>()
    // The error quota comes first, so OK entries only fill the room the errors leave.
    tenuti.addAll(indicierrori.takeLast(glovoicimaxlog))
    val rimasti = glovoicimaxlog - tenuti.size
    if (rimasti > 0) tenuti.addAll(indicialtri.takeLast(rimasti))
    val out = JSONArray()
    // Rebuilds in the original order, so survivors stay chronological. Example: 600 entries with
    // 50 ERRORE/WARN keeps all 50 plus the newest 450 others; with 520 ERRORE/WARN it keeps only
    // the newest 500 of those.
    for (i in 0 until elenco.length()) if (i in tenuti) out.put(elenco.get(i))
    return out
}

// Scrive una riga nel registro.
fun scrivivocelogfnz(
    ctx: Context,
    procedura: String,
    azione: String,
    esito: String,
    dettaglio: String
) {
    // Every entry reads, trims and rewrites the whole file, so the cost grows with the number of
    // stored entries.
    val cartella = cartellalogfnz(ctx)
    val file = File(cartella, glonomefilelog)
    val elenco = leggielencologfnz(cartella, file)
    // The session is stamped once per process, with the time of the first entry written.
    if (glosessionelog.isEmpty()) glosessionelog = formatadatafnz(System.currentTimeMillis())
    val voce = JSONObject()
    voce.put("data_ora", formatadatafnz(System.currentTimeMillis()))
    voce.put("sessione", glosessionelog)
    voce.put("versione", gloversione)
    voce.put("procedura", procedura)
    voce.put("azione", azione)
    // Upper case lets ruotavocifnz recognise "errore" or "warn" however the caller spelled them.
    voce.put("esito", esito.uppercase())
    // The detail is cut to glolunghezzamaxdettaglio characters so one stack trace cannot swell the
    // file.
    voce.put("dettaglio", dettaglio.take(glolunghezzamaxdettaglio))
    elenco.put(voce)
    val pronto = ruotavocifnz(elenco)
    val tmp = File(cartella, "$glonomefilelog.tmp")
    // The full list goes to the temporary file first, so an interrupted write leaves the old log
    // untouched.
    tmp.writeText(pronto.toString(), Charsets.UTF_8)
    if (!tmp.renameTo(file)) {
        // Rename fallito: scrittura diretta
        file.writeText(pronto.toString(), Charsets.UTF_8)
        // After a direct write the temporary file is removed so it does not stay behind.
        tmp.delete()
    }
}

// Rotazione e scrittura del registro possono partire da thread diversi: il
// synchronized evita la doppia rinomina concorrente. Le eccezioni non arrivano al chiamante.
@Synchronized
fun registralogfnz(procedura: String, azione: String, esito: String, dettaglio: String) {
    try {
        // Without an application context nothing is recorded.
        val ctx = gloappcontext ?: return
        // The preference is read on each call, so turning the log off takes effect at the next
        // entry.
        if (!logattivofnz(ctx)) return
        scrivivocelogfnz(ctx, procedura, azione, esito, dettaglio)
    } catch (_: Exception) {
    }
}

fun attivalogfnz(ctx: Context) {
    ctx.getSharedPreferences(glonomeprefslog, Context.MODE_PRIVATE).edit()
        .putBoolean(glochiavelogattivo, true).apply()
    glologattivo = true
    // The preference is set first because registralogfnz reads it; apply() updates the in-memory
    // value at once, so this first entry is written.
    registralogfnz("log", "attivazione", "OK", "log attivato con pressione prolungata")
}

fun fermalogfnz(ctx: Context) {
    ctx.getSharedPreferences(glonomeprefslog, Context.MODE_PRIVATE).edit()
        .putBoolean(glochiavelogattivo, false).apply()
    // Stops new entries but keeps the files; disattivalogfnz also deletes them.
    glologattivo = false
}

// Pulizia del registro: elimina i file (anche il backup di rimessa).
// It takes the same lock as registralogfnz, so a write already under way finishes first.
@Synchronized
fun eliminafilelogfnz(ctx: Context) {
    try {
        val cartella = cartellalogfnz(ctx)
        File(cartella, glonomefilelog).delete()
        File(cartella, glonomefiledanneggiato).delete()
    } catch (_: Exception) {
    }
}

// Spegnimento completo: ferma la scrittura ed elimina i dati raccolti.
fun disattivalogfnz(ctx: Context) {
    // Stopping first means the preference is already false when the files are deleted, so a later
    // registralogfnz call does not recreate them.
    fermalogfnz(ctx)
    eliminafilelogfnz(ctx)
}

// Il file da condividere/salvare: quello buono se c'è, altrimenti quello di rimessa.
fun filelogesistentefnz(ctx: Context): File? {
    val cartella = cartellalogfnz(ctx)
    val buono = File(cartella, glonomefilelog)
    // The good file wins even when a backup also exists.
    if (buono.exists()) return buono
    val rimessa = File(cartella, glonomefiledanneggiato)
    if (rimessa.exists()) return rimessa
    return null
}

// True se esiste solo il backup di rimessa senza il file buono corrispondente:
// in quel caso condivisione e salvataggio usano quel backup.
fun logrecuperatofnz(ctx: Context): Boolean {
    val cartella = cartellalogfnz(ctx)
    return !File(cartella, glonomefilelog).exists() &&
        File(cartella, glonomefiledanneggiato).exists()
}

// Crash: registra l'eccezione e poi passa all'handler precedente; il log è già
// su disco prima che il processo muoia.
fun installacrashhandlerfnz() {
    // The flag keeps a second call from saving this handler as its own predecessor and then
    // calling itself again.
    if (glocrashinstallato) return
    glocrashinstallato = true
    glogestoreprecedente = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, errore ->
        try {
            // Because this goes through registralogfnz, a crash is recorded only while the log is
            // on.
            registralogfnz(
                "crash", "eccezione non gestita su " + thread.name,
                "ERRORE", Log.getStackTraceString(errore)
            )
        } catch (_: Exception) {
        }
        // The previous handler is called after the entry is written, so the process ends with the
        // crash already on disk.
        glogestoreprecedente?.uncaughtException(thread, errore)
    }
}

// Condivisione via FileProvider (content://).
// Restituisce false se non c'è nulla da condividere o lo share sheet non si apre.
fun condividilogfnz(ctx: Context): Boolean {
    try {
        val file = filelogesistentefnz(ctx) ?: return false
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // exposes the log folder, and the catch then returns false.
        val contenuto = FileProvider.getUriForFile(
            ctx, ctx.packageName + ".fileprovider", file
        )
        val invia = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, contenuto)
            // This lets the receiving app read the content URI without storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val selettore = Intent.createChooser(invia, "Condividi")
        // This is needed when ctx is not an Activity.
        selettore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(selettore)
        // True means the chooser opened, not that the file was sent.
        return true
    } catch (e: Exception) {
        registralogfnz("condividilogfnz", "condivisione", "ERRORE", e.javaClass.simpleName)
        return false
    }
}

// Cartella di salvataggio scelta dall'utente nel selettore (SAF). Restituisce l'uri
// solo se è ancora presente tra i permessi persistiti con diritto di scrittura.
fun percorsosalvataggiovalidofnz(ctx: Context): Uri? {
    val salvato = ctx.getSharedPreferences(glonomeprefslog, Context.MODE_PRIVATE)
        .getString(glochiavelogpercorso, null) ?: return null
    val uri = Uri.parse(salvato)
    // The saved URI is ignored if the user has revoked write access to the folder.
    val ok = ctx.contentResolver.persistedUriPermissions.any {
        it.uri == uri && it.isWritePermission
    }
    // A null result covers both a folder that was never saved and one whose write grant is gone.
    return if (ok) uri else null
}

/**
 * After this, percorsosalvataggiovalidofnz returns null until a new folder is saved.
 */
fun azzerapercorsosalvataggiofnz(ctx: Context) {
    ctx.getSharedPreferences(glonomeprefslog, Context.MODE_PRIVATE).edit()
        .remove(glochiavelogpercorso).apply()
}

// Salva il file di log nella cartella scelta, sostituendo un eventuale file omonimo.
// Restituisce true a salvataggio riuscito; in caso di errore lo registra nel log
// (solo se l'utente ha attivato il log).
fun salvainsaffnz(ctx: Context, cartellauri: Uri): Boolean {
    return try {
        // With neither the log nor the backup present, the result is false and nothing is
        // recorded.
        val file = filelogesistentefnz(ctx) ?: return false
        // A null tree, a failed creation or an unopened stream returns false without a log entry.
        val dir = DocumentFile.fromTreeUri(ctx, cartellauri) ?: return false
        // Elimina l'eventuale file con lo stesso nome prima di ricrearlo.
        dir.findFile(glonomefilelog)?.delete()
        val nuovo = dir.createFile("application/json", glonomefilelog) ?: return false
        // Mode "wt" truncates, so no bytes of a previous file remain.
        val out = ctx.contentResolver.openOutputStream(nuovo.uri, "wt") ?: return false
        // use closes both streams, even when the copy fails.
        out.use { uscita -> file.inputStream().use { it.copyTo(uscita) } }
        true
    } catch (e: Exception) {
        registralogfnz("salvainsaffnz", "salvataggio su cartella", "ERRORE", e.javaClass.simpleName)
        false
    }
}
