/*
 * Suspending wrapper that hands the account to passwordcontofnz and returns its string unchanged.
 */
package it.dortalin.mail

suspend fun esitoPasswordConto(conto: Account): String {
    return passwordcontofnz(conto)
}
