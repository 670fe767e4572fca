/*
 * Stores a new OAuth token set in the form state, switches the form to OAuth and clears any shown
 * message.
 */
package it.dortalin.mail

import androidx.compose.runtime.MutableState

fun impostaNuovoToken(
    nuovoAccesso: String,
    nuovoRefresh: String,
    nuovaScadenza: Long,
    tokenAccessoTemp: MutableState<String>,
    tokenRefreshTemp: MutableState<String>,
    tokenScadenzaTemp: MutableState<Long>,
    usaOauthMs: MutableState<Boolean>,
    messaggio: MutableState<String>
) {
    tokenAccessoTemp.value = nuovoAccesso
    tokenRefreshTemp.value = nuovoRefresh
    // An absolute time in milliseconds, as scambioCodiceToken computes it.
    tokenScadenzaTemp.value = nuovaScadenza
    usaOauthMs.value = true
    messaggio.value = ""
}
