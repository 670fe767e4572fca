/*
 * Draws one row of a contact list from the items and index it is given. Tapping the text column
 * checks that at least one account exists, builds a draft for the first account addressed to the
 * contact, and navigates to the compose screen. The edit and delete buttons only set the state
 * holders passed in. The accounts are held in a Ref and read at tap time, so the check sees the
 * list as it is when the user taps.
 */
package it.dortalin.mail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref

/**
 * One contact row: tapping the name opens a draft, and the buttons only record the contact in
 * state.
 */
class ContattoRigaContent(
        private val items: List<Contatto>,
        private val conti: Ref.ObjectRef<List<Account>>,
        private val erroreaperturaState: MutableState<String>,
        private val contattoInModificaState: MutableState<Contatto?>,
        private val daEliminareState: MutableState<Contatto?>
) {
    /**
     * The scope parameter is part of the call shape expected by a lazy item and is not read here.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie between 0 and items.size - 1. Outside that range the lookup throws
        // IndexOutOfBoundsException.
        val contatto = items[index]
        // The weighted text column takes all the width the two buttons leave over, so long names
        // do not push the buttons off the row.
        Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the text area opens a draft. The buttons keep their own click handlers.
            Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable {
                            // Opens a new draft addressed to this contact, using the first account
                            if (conti.element.isEmpty()) {
                                // No navigation happens on this path. The error text stays in
                                // erroreaperturaState for whoever shows it.
                                erroreaperturaState.value = "Aggiungi prima un account per poter scrivere una mail."
                            } else {
                                // Clears any earlier error once an account exists.
                                erroreaperturaState.value = ""
                                // The draft always belongs to the first account in the list,
                                // whichever account is current elsewhere.
                                val bozza = nuovabozzafnz(conti.element[0].id)
                                // With a name, the recipient is the name followed by the address
                                // in angle brackets; otherwise it is the bare address.
                                bozza.a = if (contatto.nome.isNotEmpty()) {
                                    "${contatto.nome} <${contatto.indirizzo}>"
                                } else {
                                    contatto.indirizzo
                                }
                                // Navigation comes after bozza.a is set, so the compose screen
                                // receives the draft with the recipient already filled in.
                                vaifnz(Schermata.Scrivi(bozza))
                            }
                        }
            ) {
                // The bold title is the name when there is one, and otherwise the address.
                Text(
                        text = if (contatto.nome.isNotEmpty()) contatto.nome else contatto.indirizzo,
                        color = glocoloretesto,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                )
                // The address gets its own line only when the title shows the name instead.
                if (contatto.nome.isNotEmpty()) {
                    // The smaller 12sp address sits under the bold name.
                    Text(
                            text = contatto.indirizzo,
                            color = glocoloretesto,
                            fontSize = 12.sp
                    )
                }
            }
            // Only stores the contact; nothing is changed here.
            TextButton(onClick = { contattoInModificaState.value = contatto }, content = editLabel)
            // The delete button only marks the contact as pending deletion, and nothing is removed
            // here.
            TextButton(onClick = { daEliminareState.value = contatto }, content = deleteIconRow)
        }
        // Drawn after every row, including the last.
        HorizontalDivider(color = glocoloreseparatore)
    }
}
