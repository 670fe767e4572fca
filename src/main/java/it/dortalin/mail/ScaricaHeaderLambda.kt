package it.dortalin.mail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class ScaricaHeaderLambda(
    private val corrente1: Ref.ObjectRef<Messaggio>,
    private val headercompleti: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Same fetch as the source download but with true as second argument; the result fills
        // headercompleti.
        headercompleti.value = scaricasorgentefnz(corrente1.element, true)
    }
}
