/*
 * Passes a saved account's id to sincronizzaaccountfnz; launched in gloambito after the account is
 * saved.
 */
package it.dortalin.mail

suspend fun sincronizzaAccountInBackground(id: Long) {
    sincronizzaaccountfnz(
        id
    )
}
