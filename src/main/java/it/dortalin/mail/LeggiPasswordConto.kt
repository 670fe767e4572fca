/*
 * Gets the stored password of an account from passwordcontofnz; run on Dispatchers.IO.
 */
package it.dortalin.mail

fun leggiPasswordConto(a: Account): String {
    return passwordcontofnz(
        a
    )
}
