/*
 * A suspending block that calls scaricasorgentefnz with the true flag for the message in corrente
 * and stores the returned text in headercompleti.
 */
package it.dortalin.mail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class ScaricaHeaderLambda(
    private val corrente: Ref.ObjectRef<Messaggio>,
    private val headercompleti: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        headercompleti.value = scaricasorgentefnz(corrente.element, true)
    }
}
