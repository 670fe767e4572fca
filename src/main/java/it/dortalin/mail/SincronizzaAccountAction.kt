/*
 * Suspending action that runs account sync for the stored account id.
 */
package it.dortalin.mail

internal class SincronizzaAccountAction(
    private val contoid: Long
) {
  suspend operator fun invoke() {
    sincronizzaaccountfnz(contoid)
  }
}
