/*
 * Wires the app's root content into its theme.
 */
package it.dortalin.mail

import androidx.compose.runtime.Composable

/**
 * Each lambda is created once here and reused on every call.
 */
internal object ContenutiApp {
    /**
     * Calls contenutofnz inside the theme that temafnz provides.
     */
    val contenutoLambda: @Composable () -> Unit = {
        contenutofnz()
    }

    /**
     * Passes the shared content lambda rather than creating a new one.
     */
    val temaLambda: @Composable () -> Unit = {
        temafnz(contenutoLambda)
    }
}
