/*
 * A suspending block that calls scaricasorgentefnz with its default flag for the message in
 * corrente and publishes the result in sorgente.
 */
package it.dortalin.mail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class ScaricaSorgenteLambda(
    private val corrente: Ref.ObjectRef<Messaggio>,
    private val sorgente: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        sorgente.value = scaricasorgentefnz(corrente.element)
    }
}
