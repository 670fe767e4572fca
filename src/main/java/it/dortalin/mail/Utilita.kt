/*
 * Provides shared helpers for the mail app: date and size formatting, a retry loop with doubling
 * waits, mapping of exceptions to Italian user messages, address parsing and checks, string
 * encryption with a key kept in the Android Keystore, and small Compose controls. cifrafnz and
 * decifrafnz both fetch their key through chiavecifraturafnz, so they share the alias held in
 * glonomechiave. The Compose helpers keep no state beyond an open/closed flag for their menus. The
 * chosen value is passed back through the alcambio callbacks.
 */
package it.dortalin.mail

import android.content.Context
import android.content.ContextWrapper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.io.Closeable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import kotlinx.coroutines.delay

/**
 * Nullable global context; it stays null until code elsewhere assigns it.
 */
var gloappcontext: Context? = null
/**
 * Keystore alias for the encryption key; changing it creates a new key, and strings encrypted
 * earlier then decrypt to "".
 */
var glonomechiave = "chiavenasosanmail"
fun formatadatafnz(millis: Long): String {
// Produces local time with a numeric offset, for example "2024-01-05T14:30:00+0100" in a UTC+1
// zone.
val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ITALY)
fmt.timeZone = TimeZone.getDefault()
return fmt.format(Date(millis))
}
fun formatadatabrevefnz(millis: Long): String {
val diff = System.currentTimeMillis() - millis
// A timestamp in the future gives a negative diff, so it also shows as "HH:mm".
val pattern = when {
diff < 24 * 60 * 60 * 1000L -> "HH:mm"
diff < 180L * 24 * 60 * 60 * 1000L -> "dd/MM"
else -> "dd/MM/yy"
}
return SimpleDateFormat(pattern, Locale.ITALY).format(Date(millis))
}
fun formatadatalungafnz(millis: Long): String =
SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY).format(Date(millis))
/**
 * Uses binary units with integer division below 1 MB: 1536 gives "1 KB", and 1572864 gives "1,5
 * MB" because the Italian locale uses a comma.
 */
fun formatadimensionefnz(dimensione: Long): String = when {
dimensione < 1024 -> "$dimensione B"
dimensione < 1024L * 1024L -> "${dimensione / 1024} KB"
else -> String.format(Locale.ITALY, "%.1f MB", dimensione / (1024.0 * 1024.0))
}
// Riprova il blocco fino a "tentativi" volte, raddoppiando l'attesa fino al massimo indicato
suspend fun <T> eseguiconriprovefnz(
tentativi: Int,
attesainiziale: Long,
attesamassima: Long,
procedura: String,
blocco: suspend () -> T
): T {
// If tentativi is 0 or less, the loop never runs and this placeholder exception is thrown.
var ultimo: Throwable = IllegalStateException("Nessun tentativo eseguito")
var attesa = attesainiziale
repeat(tentativi) { indice ->
try {
return blocco()
} catch (e: CancellationException) {
throw e
} catch (e: Exception) {
ultimo = e
registralogfnz(procedura, "tentativo ${indice + 1}", "errore", e.javaClass.simpleName)
// There is no wait after the last attempt; with a start of 500, a maximum of 2000 and 4 attempts,
// the waits are 500, 1000 and 2000.
if (indice < tentativi - 1) {
delay(attesa)
attesa = (attesa * 2).coerceAtMost(attesamassima)
}
}
}
throw ultimo
}
fun traducierrorefnz(errore: Throwable): String {
val nomeclasse = errore.javaClass.name
val messaggio = errore.message ?: ""
val minuscolo = messaggio.lowercase(Locale.ROOT)
// The first matching branch wins. Class-name checks are case-sensitive, and message checks use the
// lowercased message, where a null message counts as empty.
return when {
nomeclasse.contains("AuthenticationFailed") || minuscolo.contains("authenticat") ||
minuscolo.contains("invalid credentials") || minuscolo.contains("login failed") ->
"Accesso rifiutato: indirizzo o password errati. Su Gmail (e Outlook/Yahoo) NON va la " +
"password normale dell'account ma una PASSWORD PER APP: attiva la verifica in due " +
"passaggi e generane una, poi incollala qui (vedi le istruzioni che compaiono quando " +
"aggiungi l'account)."
nomeclasse.contains("UnknownHost") || minuscolo.contains("unable to resolve") ->
"Server non raggiungibile: controlla la connessione di rete e il nome del server."
nomeclasse.contains("SocketTimeout") || minuscolo.contains("timed out") ->
"Il server non risponde in tempo: riprova piu' tardi."
nomeclasse.contains("ConnectException") || minuscolo.contains("connection refused") ->
"Connessione rifiutata: controlla porta e tipo di sicurezza."
nomeclasse.contains("SSL") || minuscolo.contains("certificate") || minuscolo.contains("handshake") ->
"Errore di sicurezza nella connessione: controlla porta e tipo di sicurezza."
nomeclasse.contains("MessageRemoved") || nomeclasse.contains("FolderNotFound") ->
"Elemento non piu' presente sul server."
nomeclasse.contains("SendFailed") || nomeclasse.contains("SMTPAddressFailed") ->
"Invio non riuscito: controlla i destinatari."
// This matches only class names that contain "IOException", not every subclass; an
// UnknownHostException has already been caught above.
nomeclasse.contains("IOException") -> "Errore di rete: riprova."
else -> "Operazione non riuscita. Riprova."
}
}
/**
 * Accepts null and swallows any exception thrown by close.
 */
fun chiudisilenziosofnz(risorsa: Closeable?) {
try {
risorsa?.close()
} catch (e: Exception) {
}
}
/**
 * The Boolean is true when the value was clamped: (15, 1, 10) gives 10 to true.
 */
fun correggilimitefnz(valore: Int, minimo: Int, massimo: Int): Pair<Int, Boolean> = when {
valore < minimo -> minimo to true
valore > massimo -> massimo to true
else -> valore to false
}
/**
 * The check trims the input and requires a top-level part of at least two letters after the last
 * dot.
 */
fun indirizzovalidofnz(indirizzo: String): Boolean =
indirizzo.trim().matches(Regex("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$"))
fun soloindirizzofnz(testo: String): String {
// The last '<' and '>' are used, so for "Name <addr>" the result is "addr". Text without a valid
// pair is returned trimmed.
val apertura = testo.lastIndexOf('<')
val chiusura = testo.lastIndexOf('>')
return if (apertura >= 0 && chiusura > apertura) testo.substring(apertura + 1, chiusura).trim()
else testo.trim()
}
fun nomedaindirizzofnz(testo: String): String {
val apertura = testo.lastIndexOf('<')
// Requiring apertura > 0 makes "<addr>" with nothing before it return "". Surrounding quotes are
// removed from the name.
return if (apertura > 0) testo.substring(0, apertura).trim().trim('"') else ""
}
// Nome breve del mittente per le righe delle liste: il nome visualizzato, o l'indirizzo se manca.
fun nomebrevemittentefnz(mittente: String): String =
nomedaindirizzofnz(mittente).ifEmpty { soloindirizzofnz(mittente) }
fun separaindirizzifnz(testo: String): List<String> =
testo.split(',', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }
fun chiavecifraturafnz(): javax.crypto.SecretKey {
val keystore = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
// The key is reused if it exists, so text encrypted earlier stays decryptable; the key material is
// never read out of the Keystore.
val esistente = keystore.getKey(glonomechiave, null) as javax.crypto.SecretKey?
if (esistente != null) return esistente
val generatore = javax.crypto.KeyGenerator.getInstance(
KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
)
// AES-256 in GCM mode without padding, limited to encryption and decryption.
val specifica = KeyGenParameterSpec.Builder(
glonomechiave,
KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
)
.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
.setKeySize(256)
.build()
generatore.init(specifica)
return generatore.generateKey()
}
// Il risultato ha la forma "iv:dati", entrambi in Base64
fun cifrafnz(testo: String): String {
// Empty text maps to "" without touching the Keystore, and decifrafnz maps "" back to "".
if (testo.isEmpty()) return ""
val cifratore = Cipher.getInstance("AES/GCM/NoPadding")
// No IV is supplied; the cipher generates one, which is read back below and stored next to the
// data.
cifratore.init(Cipher.ENCRYPT_MODE, chiavecifraturafnz())
val cifrato = cifratore.doFinal(testo.toByteArray(Charsets.UTF_8))
// Base64 never produces ':', so the single separator splits back unambiguously.
return Base64.encodeToString(cifratore.iv, Base64.NO_WRAP) + ":" +
Base64.encodeToString(cifrato, Base64.NO_WRAP)
}
fun decifrafnz(cifrato: String): String {
if (cifrato.isEmpty()) return ""
return try {
val parti = cifrato.split(":")
if (parti.size != 2) return ""
val iv = Base64.decode(parti[0], Base64.NO_WRAP)
val dati = Base64.decode(parti[1], Base64.NO_WRAP)
val cifratore = Cipher.getInstance("AES/GCM/NoPadding")
// The 128-bit tag length matches the GCM default used when encrypting; tampered data or a
// different key makes doFinal throw.
cifratore.init(
Cipher.DECRYPT_MODE, chiavecifraturafnz(),
javax.crypto.spec.GCMParameterSpec(128, iv)
)
String(cifratore.doFinal(dati), Charsets.UTF_8)
} catch (e: Exception) {
registralogfnz("decifrafnz", "decifratura", "errore", e.javaClass.simpleName)
""
}
}
/**
 * Shows a value with + and - buttons clamped to [minimo, massimo]. When conillimitato is set, a
 * value of 0 is shown as unlimited.
 */
@Composable
fun selettorenumericofnz(
etichetta: String,
valore: Int,
minimo: Int,
massimo: Int,
passo: Int,
unita: String,
conillimitato: Boolean = false,
alcambio: (Int) -> Unit
) {
// With conillimitato, a value of 0 means unlimited.
val illimitato = conillimitato && valore == 0
Row(
modifier = Modifier.padding(vertical = 2.dp),
horizontalArrangement = Arrangement.Start,
verticalAlignment = Alignment.CenterVertically
) {
Text(etichetta, modifier = Modifier.weight(1f))
Column(horizontalAlignment = Alignment.CenterHorizontally) {
TextButton(
onClick = {
alcambio(
when {
illimitato -> minimo
// Stepping past the maximum wraps to unlimited: with min 1, max 10, step 5 and value 8, + gives 0,
// or 10 without conillimitato.
conillimitato && valore + passo > massimo -> 0
else -> correggilimitefnz(valore + passo, minimo, massimo).first
}
)
},
modifier = Modifier.height(32.dp),
contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp)
) { Text("+") }
Text(if (illimitato) "Illimitato" else "$valore $unita")
TextButton(
onClick = {
alcambio(
when {
// From unlimited, + jumps to the minimum and - jumps to the maximum.
illimitato -> massimo
else -> correggilimitefnz(valore - passo, minimo, massimo).first
}
)
},
modifier = Modifier.height(32.dp),
contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp)
) { Text("-") }
}
// This toggle switches between unlimited (0) and the minimum.
if (conillimitato) {
TextButton(
onClick = { alcambio(if (illimitato) minimo else 0) },
contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 6.dp)
) { Text(if (illimitato) "Limita" else "Illim.") }
}
}
}
/**
 * Dropdown chooser returning the index of the chosen entry; the open flag is remembered across
 * recompositions.
 */
@Composable
fun sceltafnz(
etichetta: String,
valori: List<String>,
selezionato: Int,
alcambio: (Int) -> Unit
) {
var aperto by remember { mutableStateOf(false) }
Row(
modifier = Modifier.padding(vertical = 2.dp),
horizontalArrangement = Arrangement.Start,
verticalAlignment = Alignment.CenterVertically
) {
Text(etichetta, modifier = Modifier.weight(1f))
Box {
TextButton(onClick = { aperto = true }) {
// An index out of range shows "-" instead of throwing.
Text(if (selezionato in valori.indices) valori[selezionato] else "-")
}
DropdownMenu(expanded = aperto, onDismissRequest = { aperto = false }) {
valori.forEachIndexed { indice, valore ->
DropdownMenuItem(
text = { Text(valore) },
onClick = { aperto = false; alcambio(indice) }
)
}
}
}
}
}
/**
 * Same as sceltafnz, but each entry is drawn in the color at its index. When colori is shorter,
 * the remaining entries fall back to glocoloretesto.
 */
@Composable
fun sceltacoloratafnz(
etichetta: String,
valori: List<String>,
colori: List<Color>,
selezionato: Int,
alcambio: (Int) -> Unit
) {
var aperto by remember { mutableStateOf(false) }
Row(
modifier = Modifier.padding(vertical = 2.dp),
horizontalArrangement = Arrangement.Start,
verticalAlignment = Alignment.CenterVertically
) {
Text(etichetta, modifier = Modifier.weight(1f))
Box {
TextButton(onClick = { aperto = true }) {
Text(
text = if (selezionato in valori.indices) valori[selezionato] else "-",
color = if (selezionato in colori.indices) colori[selezionato] else glocoloretesto
)
}
DropdownMenu(expanded = aperto, onDismissRequest = { aperto = false }) {
valori.forEachIndexed { indice, valore ->
DropdownMenuItem(
text = {
Text(
valore,
color = if (indice in colori.indices) colori[indice] else glocoloretesto
)
},
onClick = { aperto = false; alcambio(indice) }
)
}
}
}
}
}
/**
 * Builds the button list for finestraruolifnz: a confirm button whose role depends on distruttivo,
 * plus a cancel button only when testoannulla is not empty.
 */
@Composable
fun dialogoconfermafnz(
titolo: String,
testo: String,
testoconferma: String,
testoannulla: String,
alconferma: () -> Unit,
alannulla: () -> Unit,
distruttivo: Boolean = false
) {
val pulsanti = mutableListOf(
PulsanteDialogo(
testoconferma,
if (distruttivo) "distruttivo" else "conferma",
alconferma
)
)
if (testoannulla.isNotEmpty()) {
pulsanti.add(PulsanteDialogo(testoannulla, "annulla", alannulla))
}
// When there is no cancel button, dismissing the dialog calls alconferma instead.
finestraruolifnz(
titolo,
testo,
pulsanti,
if (testoannulla.isNotEmpty()) alannulla else alconferma
)
}
/**
 * Unwraps the ContextWrapper chain until an Activity is found; it returns null if the chain ends
 * without one.
 */
fun attivitafnz(ctx: Context): android.app.Activity? {
var corrente: Context? = ctx
while (corrente is ContextWrapper) {
if (corrente is android.app.Activity) return corrente
corrente = corrente.baseContext
}
return null
}
