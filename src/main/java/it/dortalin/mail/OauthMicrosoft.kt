/*
 * Runs the OAuth2 authorization-code flow with PKCE against the Microsoft identity endpoints and
 * keeps account access tokens fresh. costruisciurlautorizzazionemsfnz creates a verifier and a
 * state, keeps them in globals and returns the URL to open in the browser. scambiacodicetokenmsfnz
 * later redeems the code from the redirect with that same verifier, so the URL must be built
 * first. rinnovatokenmsfnz renews with a refresh token, and both requests go through
 * eseguirichiestatokenmsfnz, which posts a form and returns the JSON or throws.
 * tokenaccessovalidofnz hands out a cached token or renews it and saves the result on the account.
 */
package it.dortalin.mail

import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONObject

// ============================================================================
// Microsoft Identity - OAuth2 client pubblico con PKCE.
//
// glooauthmsclientid e' l'Application (client) ID dell'app registrata; il flusso PKCE
// non usa alcun client secret. Redirect pubblico:
//   it.dortalin.mail://oauth2redirect
// ============================================================================

var glooauthmsclientid = "YOUR_MS_CLIENT_ID"

/**
 * The same value is sent in the authorization URL and in the code exchange, and the server
 * requires the two to match exactly.
 */
var glooauthmsredirecturi = "it.dortalin.mail://oauth2redirect"

// offline_access per il refresh, IMAP/SMTP su outlook.office.com e Contacts.Read
// delegato (per la rubrica su Microsoft Graph).
var glooauthmsscope =
    "offline_access " +
    "https://outlook.office.com/IMAP.AccessAsUser.All " +
    "https://outlook.office.com/SMTP.Send " +
    "https://graph.microsoft.com/Contacts.Read"

// Endpoint v2 con tenant "common" (account personali Microsoft + aziendali/scolastici).
var glooauthmsurlautorizza = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize"
/**
 * Both the code exchange and the refresh are posted here through eseguirichiestatokenmsfnz.
 */
var glooauthmsurltoken = "https://login.microsoftonline.com/common/oauth2/v2.0/token"

/** Codice temporaneo emesso al redirect. */
var glooauthmscodice: String? by mutableStateOf(null)

// Stato transitorio del flusso PKCE.
var glooauthmsstatoatteso = ""
/**
 * costruisciurlautorizzazionemsfnz writes this and scambiacodicetokenmsfnz reads it. It lives only
 * in memory, so a process restart between the two calls leaves it empty.
 */
var glooauthmsverificatore = ""

/**
 * Crea la coppia PKCE: verificatore casuale e relativa sfida SHA-256 in Base64url
 * senza padding. Solo chi conosce il verificatore puo' scambiare il codice: protegge il
 * client pubblico dal furto del codice sul redirect.
 */
fun generapkcefnz(): Pair<String, String> {
    // SecureRandom makes the verifier unpredictable, which matters because knowing the verifier is
    // enough to redeem an intercepted code.
    val bytes = ByteArray(64).also { SecureRandom().nextBytes(it) }
    // 64 random bytes give an 86-character Base64url string with no padding, within the 43 to 128
    // characters PKCE allows for a verifier.
    val verificatore = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    // The hash covers the encoded verifier string, not the raw bytes, as the S256 method requires.
    // The 32-byte digest becomes a 43-character challenge.
    val sha = MessageDigest.getInstance("SHA-256").digest(verificatore.toByteArray(Charsets.UTF_8))
    val sfida = Base64.encodeToString(sha, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    return verificatore to sfida
}

/**
 * @fn costruisciurlautorizzazionemsfnz
 * @brief Compone l'URL di autorizzazione con PKCE. Salva il verificatore (usato allo
 * scambio del codice) e lo stato atteso.
 * @return URL completo da aprire nel browser di sistema.
 */
fun costruisciurlautorizzazionemsfnz(): String {
    val (verificatore, sfida) = generapkcefnz()
    // Each call overwrites the stored verifier and state, so only the code from the most recent
    // authorization URL can still be exchanged.
    glooauthmsverificatore = verificatore
    // A new random UUID is made for each authorization request, and the server returns it
    // unchanged in the redirect.
    glooauthmsstatoatteso = UUID.randomUUID().toString()
    val parametri = buildString {
        append("client_id=").append(URLEncoder.encode(glooauthmsclientid, "UTF-8"))
        append("&response_type=code")
        append("&redirect_uri=").append(URLEncoder.encode(glooauthmsredirecturi, "UTF-8"))
        // response_mode=query: il codice torna nel query della redirect URI.
        append("&response_mode=query")
        // URLEncoder turns the spaces between scopes into "+", which form decoding reads back as
        // spaces.
        append("&scope=").append(URLEncoder.encode(glooauthmsscope, "UTF-8"))
        append("&state=").append(URLEncoder.encode(glooauthmsstatoatteso, "UTF-8"))
        append("&code_challenge=").append(URLEncoder.encode(sfida, "UTF-8"))
        // S256 tells the server that code_challenge is the SHA-256 hash of the verifier, and the
        // server checks this when the code is exchanged.
        append("&code_challenge_method=S256")
    }
    return "$glooauthmsurlautorizza?$parametri"
}

/**
 * @fn scambiacodicetokenmsfnz
 * @brief Scambia code + verificatore PKCE contro l'endpoint token v2 (senza client_secret).
 * @param codice Authorization code ricevuto dal redirect.
 * @return JSON con access_token, refresh_token (offline_access) e expires_in.
 */
fun scambiacodicetokenmsfnz(codice: String): JSONObject {
    // The form body carries the client id but no secret, as a public client using PKCE.
    val corpo = buildString {
        append("client_id=").append(URLEncoder.encode(glooauthmsclientid, "UTF-8"))
        append("&grant_type=authorization_code")
        append("&code=").append(URLEncoder.encode(codice, "UTF-8"))
        append("&redirect_uri=").append(URLEncoder.encode(glooauthmsredirecturi, "UTF-8"))
        // This must be the verifier saved by the last costruisciurlautorizzazionemsfnz call, or
        // the server rejects the challenge match.
        append("&code_verifier=").append(URLEncoder.encode(glooauthmsverificatore, "UTF-8"))
        append("&scope=").append(URLEncoder.encode(glooauthmsscope, "UTF-8"))
    }
    return eseguirichiestatokenmsfnz(corpo)
}

/**
 * @fn rinnovatokenmsfnz
 * @brief Rinnova un access token con il refresh token. Microsoft puo' restituire un NUOVO
 * refresh_token (rotazione): se presente va salvato al posto del vecchio.
 * @param tokenrefresh Refresh token in chiaro.
 * @return JSON con nuovo access_token e (eventuale) refresh_token.
 */
fun rinnovatokenmsfnz(tokenrefresh: String): JSONObject {
    // A refresh request needs no verifier; the refresh token alone stands for the earlier consent.
    val corpo = buildString {
        append("client_id=").append(URLEncoder.encode(glooauthmsclientid, "UTF-8"))
        append("&grant_type=refresh_token")
        append("&refresh_token=").append(URLEncoder.encode(tokenrefresh, "UTF-8"))
        append("&scope=").append(URLEncoder.encode(glooauthmsscope, "UTF-8"))
    }
    return eseguirichiestatokenmsfnz(corpo)
}

/** POST all'endpoint token v2; ritorna il JSON o lancia con l'error_description di Microsoft. */
private fun eseguirichiestatokenmsfnz(corpo: String): JSONObject {
    val connessione = URL(glooauthmsurltoken).openConnection() as HttpURLConnection
    try {
        connessione.requestMethod = "POST"
        connessione.doOutput = true
        connessione.connectTimeout = 15000
        // Connecting and reading each time out after 15 s, so a stalled endpoint throws instead of
        // hanging.
        connessione.readTimeout = 15000
        connessione.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // The body is written before responseCode is read, because reading the code sends the
        // request.
        connessione.outputStream.use { it.write(corpo.toByteArray(Charsets.UTF_8)) }
        val codice = connessione.responseCode
        // On failure the body is read from errorStream, so Microsoft's error JSON can be parsed
        // for its description.
        val flusso = if (codice in 200..299) connessione.inputStream else connessione.errorStream
        val risposta = flusso.bufferedReader(Charsets.UTF_8).use { it.readText() }
        // A body that is not JSON makes this throw JSONException before the status check.
        val json = JSONObject(risposta)
        if (codice !in 200..299) {
            // The exception text is Microsoft's error_description, or a fixed Italian message when
            // that field is absent.
            throw IllegalStateException(json.optString("error_description", "errore token OAuth2 Microsoft"))
        }
        return json
    } finally {
        // The connection is released on both the success and the exception path.
        connessione.disconnect()
    }
}

/**
 * @fn tokenaccessovalidofnz
 * @brief Restituisce un access token valido per l'account Microsoft: usa quello cifrato se
 * non scaduto, altrimenti lo rinnova e persiste il nuovo (token + scadenza) cifrati a riposo.
 * @param a Account Microsoft.
 * @return Access token in chiaro.
 */
fun tokenaccessovalidofnz(a: Account): String {
    // Margine di 60s per non scadere a meta' di una sessione IMAP/SMTP.
    if (a.tokenscadenza > System.currentTimeMillis() + 60_000 && a.tokenaccessocifrato.isNotEmpty()) {
        // The cached token is decrypted and returned with no network call.
        return decifrafnz(a.tokenaccessocifrato)
    }
    // This is reached when the token is empty or expires within 60 seconds.
    val refresh = decifrafnz(a.tokenrefreshcifrato)
    // If the renewal throws, nothing on the account changes and the exception goes to the caller,
    // such as passwordcontofnz.
    val risposta = rinnovatokenmsfnz(refresh)
    // getString throws JSONException when access_token is missing, again before anything is
    // stored.
    val accesstoken = risposta.getString("access_token")
    // Microsoft puo' ruotare il refresh: se l'ha mandato sostituisco, altrimenti resta il precedente.
    val nuovorefresh = risposta.optString("refresh_token", refresh)
    // expires_in is in seconds. When it is absent, one hour is assumed.
    val durata = risposta.optLong("expires_in", 3600)
    // Both tokens are kept on the account only in encrypted form.
    a.tokenaccessocifrato = cifrafnz(accesstoken)
    a.tokenrefreshcifrato = cifrafnz(nuovorefresh)
    // For example, expires_in 3600 gives an expiry of now + 3,600,000 ms.
    a.tokenscadenza = System.currentTimeMillis() + durata * 1000
    // Persisting here lets later calls reuse the token until the new expiry instead of renewing
    // again.
    salvacontofnz(archiviofnz(), a)
    // The log detail is the account address.
    registralogfnz("tokenaccessovalidofnz", "rinnovo token Microsoft", "ok", a.indirizzo)
    return accesstoken
}
