/*
 * Suspending wrapper that passes account and folder ids to scaricacartellacompletafnz.
 */
package it.dortalin.mail

internal suspend fun scaricaCartella(contoId: Long, cartellaId: Long) {
    scaricacartellacompletafnz(contoId, cartellaId)
}
