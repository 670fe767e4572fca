/*
 * Suspending wrapper forwarding the message and attachment to scaricaallegatofnz, returning its
 * nullable File as is.
 */
package it.dortalin.mail

import java.io.File

suspend fun scaricaAllegatoFile(
    messaggio: Messaggio,
    allegato: Allegato,
): File? {
    return scaricaallegatofnz(messaggio, allegato)
}
