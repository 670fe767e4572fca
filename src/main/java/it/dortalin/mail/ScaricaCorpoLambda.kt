/*
 * A suspending block that passes the message now held in attuale to scaricacorpofnz.
 */
package it.dortalin.mail

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class ScaricaCorpoLambda(
    private val attuale: Ref.ObjectRef<Messaggio>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scaricacorpofnz(attuale.element)
    }
}
