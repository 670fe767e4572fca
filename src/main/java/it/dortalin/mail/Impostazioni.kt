/*
 * Keeps the app's general settings as top-level variables with built-in defaults, and moves them
 * to and from the private SharedPreferences file "impostazioni". caricaimpostazionifnz and
 * salvaimpostazionifnz must use matching keys for every setting. Per-account overrides live in the
 * same file under keys suffixed by chiaveaccountfnz, and the leggi...doppiofnz readers fall back
 * to a general value passed in when no override exists. The file also reads the app version from
 * assets, maps a server host to a provider and its threshold, and normalises URLs typed by hand.
 */
package it.dortalin.mail

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

// Impostazioni condivise.

// Impostazioni generali, lette tramite caricaimpostazionifnz e salvate tramite salvaimpostazionifnz.
var glosogliagmail: Int = 25
/**
 * Although the variable is named glosoglieoutlook, it is stored under the key "sogliaoutlook".
 */
var glosoglieoutlook: Int = 20
var glosoglielibero: Int = 25
var glosoglialtri: Int = 10
var glogiornicopialocale: Int = 90
var glombmassimilocali: Int = 500    // tetto di spazio locale in MB.
var glocorpoautomatico: Boolean = true
var glomassimomessaggipercartella: Int = 200   // quante mail tiene ogni cartella nel cellulare.
// Numero di tentativi prima del blocco.
var glotentativiblocco: Int = 3
// URL Crealink.
var glourlcrealink: String = "https://crealink.example/share"
// Firma generale delle mail.
var glofirmagenerale: String = ""

// Sincronizzazioni consecutive fallite di una cartella dopo le quali si segnala il blocco.
var glogirisyncfallitimassimi: Int = 6

// Impostazioni di visualizzazione.
// Righe di anteprima del corpo mostrate nella lista delle mail.
var glorigheanteprima: Int = 2
// Se vero, le immagini esterne vengono mostrate subito.
var glomostraimmagini: Boolean = false
// Modalita dei pulsanti delle varie liste. "iconaetesto" mostra figure e parole.
var glomodalitapulsanti: String = "iconaetesto"
// Pulsanti mostrati nella barra in fondo alla lista delle mail.
var glopulsantidirettilista: String = "sposta,elimina"
// Pulsanti mostrati nella barra in fondo alla mail aperta.
var glopulsantidirettilettura: String = "rispondi,inoltra,sposta,elimina"
// Se vero, prima di eliminare appare una finestra di conferma.
var glorichiedeconfermaelimina: Boolean = true
// Suono globale delle notifiche.
var glosuoneriagenerale: String = ""

// Versione dellapp letta da assets/app.json (chiave "versione").
var gloversione: String = ""

/*
Legge la versione dal file assets/app.json.
*/
fun leggiversionefnz(ctx: Context): String {
    var v = ""
    try {
        // use closes the reader even when readText throws.
        val testo = ctx.assets.open("app.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        // A leading byte order mark is stripped before parsing. A missing "versione" key gives "".
        v = JSONObject(testo.removePrefix("\uFEFF")).optString("versione", "")
    } catch (e: Exception) { registralogfnz("leggiversionefnz", "lettura app.json", "errore", e.javaClass.simpleName) }
    // On any read or parse error gloversione is still overwritten, with "".
    gloversione = v
    return v
}
fun titolofnz(): String = nomeappvisibilefnz()

/*
Riconosce il provider dal nome dellhost.
*/
fun chiaveproviderfnz(host: String): String {
    // Lowercased so "IMAP.Gmail.com" still matches "gmail".
    val h = host.lowercase()
    // Example: a host containing "hotmail" gives "outlook", one containing "libero" gives
    // "libero", and a host matching no group gives "altri", whose threshold is glosoglialtri.
    return when {
        h.contains("gmail") || h.contains("google") -> "gmail"
        // Checks use contains and the first match wins, so their order decides a host matching two
        // groups. Gmail is tested before Outlook.
        h.contains("outlook") || h.contains("office365") || h.contains("hotmail") || h.contains("live") -> "outlook"
        h.contains("libero") -> "libero"
        else -> "altri"
    }
}

// Soglia predefinita del provider di quellhost.
fun sogliapredefinitafnz(host: String): Int = when (chiaveproviderfnz(host)) {
    "gmail" -> glosogliagmail
    "outlook" -> glosoglieoutlook
    "libero" -> glosoglielibero
    else -> glosoglialtri
}

/*
Carica le impostazioni generali dallarchivio.
*/
fun caricaimpostazionifnz(ctx: Context) {
    // Each getter takes the current variable as its default. A key stored with a different type
    // would make that getter throw ClassCastException.
    val p = ctx.getSharedPreferences("impostazioni", Context.MODE_PRIVATE)
    // A missing key keeps the current value, so the declared defaults apply until the first save.
    // The ?: only satisfies the nullable String return type.
    glourlcrealink = p.getString("urlcrealink", glourlcrealink) ?: glourlcrealink
    glosogliagmail = p.getInt("sogliagmail", glosogliagmail)
    glosoglieoutlook = p.getInt("sogliaoutlook", glosoglieoutlook)
    // Key "sogliolibero" must stay identical to the one written in salvaimpostazionifnz, or the
    // saved Libero threshold is never read back.
    glosoglielibero = p.getInt("sogliolibero", glosoglielibero)
    glosoglialtri = p.getInt("sogliaaltri", glosoglialtri)
    glogiornicopialocale = p.getInt("giornicopia", glogiornicopialocale)
    glombmassimilocali = p.getInt("mbmassimi", glombmassimilocali)
    glocorpoautomatico = p.getBoolean("corpoauto", glocorpoautomatico)
    glomassimomessaggipercartella = p.getInt("massimomessaggi", glomassimomessaggipercartella)
    glofirmagenerale = p.getString("firmagenerale", glofirmagenerale) ?: glofirmagenerale
    glosuoneriagenerale = p.getString("suoneriagenerale", glosuoneriagenerale) ?: glosuoneriagenerale
    glomostraimmagini = p.getBoolean("mostraimmagini", glomostraimmagini)
    glorigheanteprima = p.getInt("righeanteprima", glorigheanteprima)
    glomodalitapulsanti = p.getString("modalitapulsanti", glomodalitapulsanti) ?: glomodalitapulsanti
    glopulsantidirettilettura = p.getString("pulsantidirettilettura", glopulsantidirettilettura) ?: glopulsantidirettilettura
    glopulsantidirettilista = p.getString("pulsantidirettilista", glopulsantidirettilista) ?: glopulsantidirettilista
    glorichiedeconfermaelimina = p.getBoolean("richiedeconfermaelimina", glorichiedeconfermaelimina)
    // Only the numeric settings go into the log detail; the text settings are left out.
    registralogfnz("caricaimpostazionifnz", "lettura preferenze", "ok", "gmail ${glosogliagmail} outlook ${glosoglieoutlook} libero ${glosoglielibero} altri ${glosoglialtri} giorni ${glogiornicopialocale} mb ${glombmassimilocali} maxmsg ${glomassimomessaggipercartella}")
}

/**
 * Writes every general setting under the same keys that caricaimpostazionifnz reads, so a key
 * added here must be added there as well.
 */
fun salvaimpostazionifnz(ctx: Context) {
    val p = ctx.getSharedPreferences("impostazioni", Context.MODE_PRIVATE).edit()
    p.putString("urlcrealink", glourlcrealink)
    p.putInt("sogliagmail", glosogliagmail)
    p.putInt("sogliaoutlook", glosoglieoutlook)
    p.putInt("sogliolibero", glosoglielibero)
    p.putInt("sogliaaltri", glosoglialtri)
    p.putInt("giornicopia", glogiornicopialocale)
    p.putInt("mbmassimi", glombmassimilocali)
    p.putBoolean("corpoauto", glocorpoautomatico)
    p.putInt("massimomessaggi", glomassimomessaggipercartella)
    p.putString("firmagenerale", glofirmagenerale)
    p.putString("suoneriagenerale", glosuoneriagenerale)
    p.putBoolean("mostraimmagini", glomostraimmagini)
    p.putInt("righeanteprima", glorigheanteprima)
    p.putString("modalitapulsanti", glomodalitapulsanti)
    p.putString("pulsantidirettilettura", glopulsantidirettilettura)
    p.putString("pulsantidirettilista", glopulsantidirettilista)
    p.putBoolean("richiedeconfermaelimina", glorichiedeconfermaelimina)
    // All puts go into one edit, and apply writes it in the background.
    p.apply()
    registralogfnz("salvaimpostazionifnz", "scrittura preferenze", "ok", "gmail ${glosogliagmail} outlook ${glosoglieoutlook} libero ${glosoglielibero} altri ${glosoglialtri} giorni ${glogiornicopialocale} mb ${glombmassimilocali} maxmsg ${glomassimomessaggipercartella}")
}

// Impostazioni per conto. Finche non vengono salvate sue viene usato il generale.
fun prefimpostazionifnz(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences("impostazioni", Context.MODE_PRIVATE)

/**
 * Per-account keys share the "impostazioni" file with the general ones, and the suffix keeps them
 * apart: chiave "righeanteprima" with contoid 7 gives "righeanteprima_conto7".
 */
fun chiaveaccountfnz(chiave: String, contoid: Long): String = "${chiave}_conto$contoid"

// Vero se ha una scelta sua per questo conto, falso se usa ancora il generale.
fun personalizzatafnz(ctx: Context, chiave: String, contoid: Long): Boolean {
    // Accounts with id zero or less never count as customized.
    if (contoid <= 0L) return false
    // contains only checks that the key exists, whatever its type.
    return prefimpostazionifnz(ctx).contains(chiaveaccountfnz(chiave, contoid))
}

fun leggiintdoppiofnz(ctx: Context, chiave: String, generale: Int, contoid: Long): Int {
    // Example: with chiave "righeanteprima", generale 2 and contoid 7, a stored
    // "righeanteprima_conto7" of 4 gives 4, and with no such key the result is 2.
    val p = prefimpostazionifnz(ctx)
    val k = chiaveaccountfnz(chiave, contoid)
    // A contoid of zero or less always yields the general value, even if a suffixed key exists.
    return if (contoid > 0L && p.contains(k)) p.getInt(k, generale) else generale
}

fun leggibooldoppiofnz(ctx: Context, chiave: String, generale: Boolean, contoid: Long): Boolean {
    val p = prefimpostazionifnz(ctx)
    val k = chiaveaccountfnz(chiave, contoid)
    // Booleans follow the same fallback rule as leggiintdoppiofnz.
    return if (contoid > 0L && p.contains(k)) p.getBoolean(k, generale) else generale
}

fun leggistringadoppiofnz(ctx: Context, chiave: String, generale: String, contoid: Long): String {
    val p = prefimpostazionifnz(ctx)
    val k = chiaveaccountfnz(chiave, contoid)
    // Accounts with id zero or less always get the general value. The ?: covers the nullable
    // getString result.
    return if (contoid > 0L && p.contains(k)) p.getString(k, generale) ?: generale else generale
}

// Salva una scelta sua per questo conto.
fun salvaoverrideintfnz(ctx: Context, chiave: String, valore: Int, contoid: Long) {
    // Any write, even one equal to the general value, makes personalizzatafnz return true until
    // togliioverridefnz removes the key.
    prefimpostazionifnz(ctx).edit().putInt(chiaveaccountfnz(chiave, contoid), valore).apply()
}
/**
 * Like the integer version, this writes the suffixed key in the background with apply and does not
 * check contoid. A key saved for an id of zero or less is never read back by the readers.
 */
fun salvaoverrideboolfnz(ctx: Context, chiave: String, valore: Boolean, contoid: Long) {
    prefimpostazionifnz(ctx).edit().putBoolean(chiaveaccountfnz(chiave, contoid), valore).apply()
}
/**
 * Same rules as salvaoverrideintfnz, for text values.
 */
fun salvaoverridestringafnz(ctx: Context, chiave: String, valore: String, contoid: Long) {
    prefimpostazionifnz(ctx).edit().putString(chiaveaccountfnz(chiave, contoid), valore).apply()
}

// Toglie la scelta sua e torna al generale.
fun togliioverridefnz(ctx: Context, chiave: String, contoid: Long) {
    // Once the key is gone, the leggi...doppiofnz readers fall back to the general value passed
    // in.
    prefimpostazionifnz(ctx).edit().remove(chiaveaccountfnz(chiave, contoid)).apply()
}

/*
Sistema un indirizzo scritto a mano prima di salvarlo. Aggiunge https:// se manca e toglie le barre in coda. Ritorna coppia con indirizzo e vero se ha cambiato qualcosa.
*/
fun correggiurlfnz(testo: String): Pair<String, Boolean> {
    // Trimming alone never sets cambiato, so text made only of spaces returns ("", false).
    var u = testo.trim()
    var cambiato = false
    // Empty input stays empty and gets no scheme.
    if (u.isNotEmpty() && !u.startsWith("http://") && !u.startsWith("https://")) {
        u = "https://$u"
        cambiato = true
    }
    while (u.endsWith("/")) {
        u = u.dropLast(1)
        cambiato = true
    }
    return u to cambiato
}
