/*
 * Trades an authorization code for tokens, encrypts the access and refresh tokens, and works out
 * the expiry time. It then passes them to impostaNuovoToken on the main thread. Any exception goes
 * to mostraErroreAccount instead, so the form state changes only on the main thread.
 */
package it.dortalin.mail

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun scambioCodiceToken(
    codice: String,
    tokenAccessoTemp: MutableState<String>,
    tokenRefreshTemp: MutableState<String>,
    tokenScadenzaTemp: MutableState<Long>,
    usaOauthMs: MutableState<Boolean>,
    messaggio: MutableState<String>
) {
    try {
        val json = scambiacodicetokenmsfnz(codice)
        val nuovoAccesso =
            cifrafnz(json.getString("access_token"))
        val nuovoRefresh =
            cifrafnz(json.getString("refresh_token"))
        // expires_in is in seconds and defaults to 3600; e.g. 3600 gives now plus 3,600,000 ms.
        val nuovaScadenza =
            System.currentTimeMillis() + (json.optLong("expires_in", 3600L) * 1000)
        withContext(Dispatchers.Main) {
            impostaNuovoToken(
                nuovoAccesso,
                nuovoRefresh,
                nuovaScadenza,
                tokenAccessoTemp,
                tokenRefreshTemp,
                tokenScadenzaTemp,
                usaOauthMs,
                messaggio
            )
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            mostraErroreAccount(e, messaggio)
        }
    }
}
