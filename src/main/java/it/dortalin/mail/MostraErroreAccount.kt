/*
 * Puts the text that traducierrorefnz gives for the exception into messaggio.
 */
package it.dortalin.mail

import androidx.compose.runtime.MutableState

fun mostraErroreAccount(e: Exception, messaggio: MutableState<String>) {
    messaggio.value =
        traducierrorefnz(e)
}
