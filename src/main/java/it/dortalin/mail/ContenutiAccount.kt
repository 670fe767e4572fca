/*
 * Fixed slot contents for the account screen: the title, the back button row and the add and
 * delete button labels, kept as shared lambda instances.
 */
package it.dortalin.mail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Each lambda is created once here, so every use gets the same shared instance.
 */
object ContenutiAccount {
    /**
     * Built from titolofnz() on every composition.
     */
    internal val titleLambda: @Composable () -> Unit = {
        Text(titolofnz() + " - Account")
    }

    /**
     * The leading space in " Indietro" is the only gap between the 16 dp icon and the label.
     */
    internal val backButtonLambda: @Composable RowScope.() -> Unit = {
        iconaindietrofnz(16.dp, glocoloretesto)
        Text(" Indietro")
    }

    /**
     * A RowScope receiver lets this be used directly as a button's content slot.
     */
    internal val addButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Aggiungi")
    }

    /**
     * The same RowScope slot shape as the add label.
     */
    internal val deleteButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Elimina")
    }
}
