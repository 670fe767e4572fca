/*
 * Picks the password (read from the account under OAuth, else the one typed), runs the server test
 * while messaggio shows each phase, and on an error shows it, clears inLavoro and stops. On
 * success it stores the encrypted password and any detected attachment limit, saves and logs the
 * account, reloads notifications, starts background sync, then clears inLavoro and calls alFine.
 */
package it.dortalin.mail

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun aggiornaMessaggioVerifica(
    messaggio: MutableState<String>,
    fase: Int,
    totale: Int
) {
    // Any phase other than 1 is shown as the outgoing server; e.g. fase 2, totale 2 gives
    // "Verifica 2 di 2: server posta in uscita...".
    messaggio.value =
        "Verifica $fase di $totale: ${if (fase == 1) "server posta in arrivo..." else "server posta in uscita..."}"
}

suspend fun completaSalvataggioAccount(
    a: Account,
    passwordIniziale: String,
    ctx: Context,
    alFine: () -> Unit,
    usaOauthMs: MutableState<Boolean>,
    messaggio: MutableState<String>,
    inLavoro: MutableState<Boolean>
) {
    // Con OAuth la password si legge dal conto
    val passwordFinale =
        if (usaOauthMs.value) {
            withContext(Dispatchers.IO) {
                leggiPasswordConto(a)
            }
        } else {
            passwordIniziale
        }
    // Verifica dei server prima del salvataggio
    val risultato =
        testaconnessionefnz(
            a,
            passwordFinale
        ) { fase, totale ->
            aggiornaMessaggioVerifica(messaggio, fase, totale)
        }
    val errore = risultato.first
    if (errore != null) {
        // Verifica non superata: si mostra l’errore
        messaggio.value = errore
        inLavoro.value = false
        return
    }
    // Per OAuth non c’è password da cifrare
    if (!usaOauthMs.value) {
        a.passwordcifrata =
            cifrafnz(passwordFinale)
    }
    // Limite allegati rilevato dalla verifica, se presente
    val limiteRilevato = risultato.second
    // Zero or less means no limit was found, so the account keeps its current value.
    if (limiteRilevato > 0) {
        a.limiteallegati = limiteRilevato
    }
    val db =
        archiviofnz()
    val id =
        salvacontofnz(db, a)
    registralogfnz(
        "schermatanuovoaccountfnz",
        "salvataggio account",
        "ok",
        "id $id"
    )
    // Aggiorna il servizio notifiche
    ricaricaservizionotifichefnz(ctx)
    // launch returns at once, so alFine runs without waiting for the sync.
    gloambito.launch {
        sincronizzaAccountInBackground(
            id
        )
    }
    inLavoro.value = false
    alFine()
}
