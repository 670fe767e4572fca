package it.dortalin.mail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Each lambda is created once here, so every getter call returns the same shared instance.
 */
object ContenutiAccount {
    private val titleLambda: @Composable () -> Unit = {
        Text(titolofnz() + " - Account")
    }

    /**
     * The leading space in " Indietro" is the only gap between the 16 dp icon and the label.
     */
    private val backButtonLambda: @Composable RowScope.() -> Unit = {
        iconaindietrofnz(16.dp, glocoloretesto)
        Text(" Indietro")
    }

    private val addButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Aggiungi")
    }

    private val deleteButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Elimina")
    }

    internal fun getTitleLambda() : @Composable () -> Unit = titleLambda

    internal fun getBackButtonLambda() : @Composable RowScope.() -> Unit = backButtonLambda

    internal fun getAddButtonLambda() : @Composable RowScope.() -> Unit = addButtonLambda

    internal fun getDeleteButtonLambda() : @Composable RowScope.() -> Unit = deleteButtonLambda
}
