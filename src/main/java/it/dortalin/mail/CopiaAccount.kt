/*
 * Builds an encrypted JSON backup of all accounts and the typed settings, and restores it.
 * contenutocopiafnz gathers the plaintext. testocopiafnz encrypts it with a key from
 * chiavecopiafnz and wraps salt, IV and ciphertext in an outer JSON, which salvacopiafnz writes to
 * a chosen folder or to Downloads. On restore, copiaprotettafnz reads only the outer flag, so a
 * password can be asked for before decrypting. ripristinacopiafnz then decrypts, merges accounts
 * and rewrites per-account setting keys through an old-to-new id map.
 */
package it.dortalin.mail

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

// ===================================================================
//  COPIA DI BACKUP degli account (file JSON). Salva gli account, le firme,
//  i colori e la configurazione chiave/valore delle impostazioni.
//  - La password dell'account e' salvata decifrata dentro il contenuto,
//    e viene ricifrata al ripristino.
//  - Il contenuto e' sempre cifrato (AES-GCM) con chiave da PBKDF2(SHA-256):
//    con la password scelta, oppure, se non ne scegli una, con una parola
//    interna fissa.
//  - Scrittura nella cartella Download oppure in una cartella scelta.
// ===================================================================

var gloiterazionicopia = 150_000
/**
 * Used as the PBKDF2 password whenever the backup password is empty. Changing it makes files saved
 * without a password impossible to decrypt.
 */
var gloparolainternacopia = "DortaLinMail-copia-account-interna"
/**
 * Marks a settings key as belonging to one account, with the account id after the last occurrence
 * of the suffix: a key ending in "_conto7" belongs to account 7.
 */
var glosuffissoconto = "_conto"

// Chiave per la copia da password + sale (PBKDF2 / AES-256).
fun chiavecopiafnz(password: String, sale: ByteArray): SecretKeySpec {
    // The same password, salt and gloiterazionicopia always give the same 256-bit key, so a file
    // restores only while the iteration count matches the one used to write it.
    val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
    val spec = PBEKeySpec(password.toCharArray(), sale, gloiterazionicopia, 256)
    return SecretKeySpec(f.generateSecret(spec).encoded, "AES")
}

// Una suoneria e' valida se il suo contenuto si puo' aprire; altrimenti
// resta muta (stringa vuota).
fun suoneriavalidafnz(ctx: Context, valore: String): String {
    // Blank values never reach the resolver. Otherwise use closes the descriptor at once, and a
    // null descriptor or any exception gives an empty string.
    if (valore.isBlank()) return ""
    return try {
        ctx.contentResolver.openAssetFileDescriptor(Uri.parse(valore), "r")?.use { valore }
            ?: ""
    } catch (e: Exception) { "" }
}

fun contenutocopiafnz(ctx: Context): JSONObject {
    val contiJA = JSONArray()
    for (a in elencacontifnz(archiviofnz())) {
        val o = JSONObject()
        o.put("id", a.id)     // serve a riassegnare le impostazioni legate all'account
        o.put("nome", a.nome)
        o.put("indirizzo", a.indirizzo)
        o.put("imaphost", a.imaphost); o.put("imapporta", a.imapporta); o.put("imapsicurezza", a.imapsicurezza)
        o.put("smtphost", a.smtphost); o.put("smtpporta", a.smtpporta); o.put("smtpsicurezza", a.smtpsicurezza)
        o.put("utente", a.utente)
        o.put("password", passwordcontofnz(a))     // in chiaro (decifrata): ricifrata all'import
        o.put("firma", a.firma)
        o.put("notifiche", a.notifiche)
        o.put("limiteallegati", a.limiteallegati)
        o.put("salvainviata", a.salvainviata)
        o.put("suoneriauri", a.suoneriauri)
        o.put("colore", a.colore)
        o.put("sincronizzatuttecartelle", a.sincronizzatuttecartelle)
        contiJA.put(o)
    }
    // Backup generico chiave/valore delle impostazioni, con i tipi.
    val setJA = JSONArray()
    // Each entry records its key, a one-letter type code and its value, so restore can call the
    // matching typed put.
    for ((k, v) in prefimpostazionifnz(ctx).all) {
        val o = JSONObject(); o.put("k", k)
        // Floats are widened to double for JSON and narrowed back on restore. String sets and any
        // other value types hit continue and are not backed up.
        when (v) {
            is Boolean -> { o.put("t", "b"); o.put("v", v) }
            is Int -> { o.put("t", "i"); o.put("v", v) }
            is Long -> { o.put("t", "l"); o.put("v", v) }
            is Float -> { o.put("t", "f"); o.put("v", v.toDouble()) }
            is String -> { o.put("t", "s"); o.put("v", v) }
            else -> continue
        }
        setJA.put(o)
    }
    val root = JSONObject()
    root.put("conti", contiJA)
    root.put("impostazioni", setJA)
    return root
}

// Costruisce il TESTO del file (JSON con il contenuto cifrato).
fun testocopiafnz(ctx: Context, password: String): String {
    val rng = SecureRandom()
    // A new random 16-byte salt and 12-byte IV are drawn for every file, so each backup gets its
    // own key and nonce even with the same password.
    val sale = ByteArray(16).also { rng.nextBytes(it) }
    val iv = ByteArray(12).also { rng.nextBytes(it) }
    val cifratura = Cipher.getInstance("AES/GCM/NoPadding")
    // doFinal appends the 128-bit GCM tag to the ciphertext, and that tag is what lets restore
    // detect a wrong password or a changed file.
    cifratura.init(Cipher.ENCRYPT_MODE, chiavecopiafnz(password.ifEmpty { gloparolainternacopia }, sale), GCMParameterSpec(128, iv))
    val contenuto = contenutocopiafnz(ctx).toString()
    val cifrato = cifratura.doFinal(contenuto.toByteArray(Charsets.UTF_8))
    val root = JSONObject()
    root.put("_versione", 1)
    root.put("_data", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date()))
    // protetto only records whether a user password was given. Restore uses it to choose between
    // that password and the internal phrase.
    root.put("protetto", password.isNotEmpty())
    root.put("sale", Base64.encodeToString(sale, Base64.NO_WRAP))
    root.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
    root.put("dati", Base64.encodeToString(cifrato, Base64.NO_WRAP))
    return root.toString()
}

fun nomefilecopiafnz() =
    "account_DortaLinMail_" + SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date()) + ".json"

// Scrive la copia nella cartella Download del telefono, oppure -se indicato-
// in una cartella scelta dall'utente.
@Suppress("DEPRECATION")
fun salvacopiafnz(ctx: Context, password: String, cartellauri: Uri?): EsitoCopia {
    return try {
        // The whole text is built before any destination is touched, so an encryption failure
        // creates no file. Every exception here ends as a logged failure result.
        val corpo = testocopiafnz(ctx, password)
        val nome = nomefilecopiafnz()
        if (cartellauri != null) {
            // Cartella scelta dall'utente (Storage Access Framework).
            val doc = DocumentFile.fromTreeUri(ctx, cartellauri)
            val file = doc?.createFile("application/json", nome)
                ?: return EsitoCopia(false, "Cartella non accessibile: sceglila di nuovo.")
            // Mode "wt" truncates. A null stream skips use and returns the failure result.
            ctx.contentResolver.openOutputStream(file.uri, "wt")?.use { it.write(corpo.toByteArray(Charsets.UTF_8)) }
                ?: return EsitoCopia(false, "Impossibile scrivere nella cartella scelta.")
            return EsitoCopia(true, "Dati degli account salvati nella cartella scelta: $nome")
        }
        // Before Android 10 the file goes to the app-specific directory from getExternalFilesDir.
        // From Android 10 on it is inserted into the shared Downloads collection through
        // MediaStore with RELATIVE_PATH.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            if (dir == null) return EsitoCopia(false, "Cartella Download non disponibile.")
            dir.mkdirs()
            File(dir, nome).writeText(corpo, Charsets.UTF_8)
        } else {
            val cv = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, nome)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/json")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                ?: return EsitoCopia(false, "Impossibile scrivere nella cartella Download.")
            ctx.contentResolver.openOutputStream(uri, "wt")?.use { it.write(corpo.toByteArray(Charsets.UTF_8)) }
                ?: return EsitoCopia(false, "Impossibile scrivere nella cartella Download.")
        }
        EsitoCopia(true, "Dati degli account salvati in Download: $nome")
    } catch (e: Exception) {
        registralogfnz("salvacopiafnz", "salvataggio", "errore", e.javaClass.simpleName)
        EsitoCopia(false, "Salvataggio non riuscito.")
    }
}

/** Legge dal file se e' protetto da password (null se non leggibile/valido). */
fun copiaprotettafnz(ctx: Context, uri: Uri): Boolean? {
    return try {
        // Returns null, not false, when the file cannot be read, is not JSON or has no protetto
        // field.
        val testo = ctx.contentResolver.openInputStream(uri)?.use { String(it.readBytes(), Charsets.UTF_8) } ?: return null
        JSONObject(testo).getBoolean("protetto")
    } catch (e: Exception) { null }
}

// Ripristina gli account dal file. Gli account con stessa email+utente+server
// vengono AGGIORNATI; gli altri (mancanti) vengono AGGIUNTI.
fun ripristinacopiafnz(ctx: Context, uri: Uri, password: String): EsitoCopia {
    val testo: String? = try {
        ctx.contentResolver.openInputStream(uri)?.use { String(it.readBytes(), Charsets.UTF_8) }
    } catch (e: Exception) {
        registralogfnz("ripristinacopiafnz", "lettura file", "errore", e.javaClass.simpleName)
        return EsitoCopia(false, "File non valido o danneggiato.")
    }
    val contenuto: JSONObject = try {
        if (testo == null) return EsitoCopia(false, "File non leggibile.")
        val root = JSONObject(testo)
        if (root.optInt("_versione", 0) != 1) return EsitoCopia(false, "File non valido o di una versione non supportata.")
        val protetto = root.optBoolean("protetto", false)
        if (protetto && password.isEmpty()) return EsitoCopia(false, "Il file e' protetto: serve la password.")
        val sale = Base64.decode(root.getString("sale"), Base64.NO_WRAP)
        val iv = Base64.decode(root.getString("iv"), Base64.NO_WRAP)
        val dati = Base64.decode(root.getString("dati"), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val parolachiave = if (protetto) password else gloparolainternacopia
        cipher.init(Cipher.DECRYPT_MODE, chiavecopiafnz(parolachiave, sale), GCMParameterSpec(128, iv))
        // GCM checks the tag before it returns any plaintext, so a wrong password and a damaged
        // file both end here and cannot be told apart.
        val chiaro = try { cipher.doFinal(dati) } catch (e: AEADBadTagException) {
            return EsitoCopia(false, "Password errata o file danneggiato.")
        }
        JSONObject(String(chiaro, Charsets.UTF_8))
    } catch (e: Exception) {
        registralogfnz("ripristinacopiafnz", "lettura file", "errore", e.javaClass.simpleName)
        return EsitoCopia(false, "File non valido o danneggiato.")
    }
    // Fase 1: ripristina gli account e annota la corrispondenza
    // id vecchio -> id nuovo, usata poi per riscrivere le chiavi delle
    // impostazioni legate a un account.
    val mappaid = HashMap<Long, Long>()
    try {
    val db = archiviofnz()
    // The existing list is read once before the loop, so accounts created by earlier entries in
    // the same file are not candidates for later matches.
    val esistenti = elencacontifnz(db)
    val arr = contenuto.getJSONArray("conti")
    val ripristinati = ArrayList<Account>()
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        val trovato = esistenti.firstOrNull {
            it.indirizzo.equals(o.optString("indirizzo"), true) &&
                it.utente.equals(o.optString("utente"), true) &&
                it.imaphost.equals(o.optString("imaphost"), true)
        }
        // A match is updated in place. Otherwise a new Account is filled. Missing fields take the
        // defaults below, for example IMAP port 993 and SMTP port 465, both with SSL.
        val c = trovato ?: Account()
        c.nome = o.optString("nome"); c.indirizzo = o.optString("indirizzo")
        c.imaphost = o.optString("imaphost"); c.imapporta = o.optInt("imapporta", 993); c.imapsicurezza = o.optString("imapsicurezza", "SSL")
        c.smtphost = o.optString("smtphost"); c.smtpporta = o.optInt("smtpporta", 465); c.smtpsicurezza = o.optString("smtpsicurezza", "SSL")
        c.utente = o.optString("utente"); c.passwordcifrata = cifrafnz(o.optString("password"))
        c.firma = o.optString("firma"); c.notifiche = o.optInt("notifiche", 1); c.limiteallegati = o.optLong("limiteallegati", 0L)
        c.salvainviata = o.optBoolean("salvainviata", true); c.suoneriauri = suoneriavalidafnz(ctx, o.optString("suoneriauri")); c.colore = o.optInt("colore", 0)
        c.sincronizzatuttecartelle = o.optBoolean("sincronizzatuttecartelle", true)
        val idNuovo = salvacontofnz(db, c)
        mappaid[o.optLong("id")] = idNuovo
        ripristinati.add(c)
    }
    // Fase 2: impostazioni, con le chiavi di account riportate ai nuovi id.
    val ed = prefimpostazionifnz(ctx).edit()
    val set = contenuto.getJSONArray("impostazioni")
    for (i in 0 until set.length()) {
        val o = set.getJSONObject(i)
        var k = o.getString("k")
        // Example: key "firma_conto5" gives old id 5, and if account 5 was saved as id 12 the key
        // becomes "firma_conto12". cut must be above 0, so a key without the suffix, or one that
        // starts with it, is kept unchanged. A non-numeric tail gives a null id and the entry is
        // dropped.
        val cut = k.lastIndexOf(glosuffissoconto)
        if (cut > 0) {
            val idant = k.substring(cut + glosuffissoconto.length).toLongOrNull()
            val idnew = idant?.let { mappaid[it] }
            // Impostazioni di un account non presente nel file: scartate.
            if (idnew == null) continue
            k = k.substring(0, cut) + glosuffissoconto + idnew
        }
        when (o.getString("t")) {
            "b" -> ed.putBoolean(k, o.getBoolean("v"))
            "i" -> ed.putInt(k, o.getInt("v"))
            "l" -> ed.putLong(k, o.getLong("v"))
            "f" -> ed.putFloat(k, o.getDouble("v").toFloat())
            "s" -> { // un URI salvato potrebbe non essere piu' apribile:
                // una suoneria non valida diventa muta.
                var v = o.getString("v")
                if (v.startsWith("content://") || v.startsWith("file://")) {
                    v = suoneriavalidafnz(ctx, v)
                }
                ed.putString(k, v)
            }
        }
    }
    // Nothing reaches the settings store before this single apply. If an exception happens
    // earlier, accounts already saved in phase 1 stay saved but no setting is written.
    ed.apply()
    // Settings are reloaded first, then channels are created for each restored account. A channel
    // failure is ignored, so one account cannot abort the rest.
    caricaimpostazionifnz(ctx)
    for (c in ripristinati) { try { creacanalifnz(ctx, c) } catch (e: Exception) {} }
    gloaggiornamento++
    return EsitoCopia(true, "Ripristinati ${ripristinati.size} account con le loro impostazioni.")
    } catch (e: Exception) {
        registralogfnz("ripristinacopiafnz", "ripristino", "errore", e.javaClass.simpleName)
        return EsitoCopia(false, "Ripristino non riuscito.")
    }
}
