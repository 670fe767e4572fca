/*
 * Slot contents for the search screen: a top bar with title and back button, field labels, the
 * search and stop button labels, and the progress and stopped rows for the results list. The
 * button labels and rows read the gloricerca* globals each time they compose, and the search
 * functions update those same globals. The lambdas nest: topBar uses titleText and backButton, and
 * backButton uses backButtonRow.
 */
package it.dortalin.mail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * These content lambdas capture nothing, so one shared instance serves every screen that uses
 * them.
 */
internal object ContenutiRicerca {
    /**
     * The title is rebuilt from titolofnz() on every composition.
     */
    val titleText: @Composable () -> Unit = {
        Text(text = "${titolofnz()} - Cerca")
    }

    /**
     * The leading space keeps the label apart from the 16 dp icon.
     */
    val backButtonRow: @Composable RowScope.() -> Unit = {
        iconaindietrofnz(16.dp, glocoloretesto)
        Text(text = " Indietro")
    }

    /**
     * Tapping goes back through indietrofnz.
     */
    val backButton: @Composable () -> Unit = {
        TextButton(onClick = { indietrofnz() }, content = backButtonRow)
    }

    /**
     * TopAppBar is experimental in Material 3, so it needs this opt-in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    val topBar: @Composable () -> Unit = {
        TopAppBar(title = titleText, navigationIcon = backButton)
    }

    /**
     * The label tells the user that several terms are separated by spaces.
     */
    val searchTextLabel: @Composable () -> Unit = {
        Text(text = "Testo da cercare (una o piu' voci separate da spazio)")
    }

    /**
     * An empty sender field is allowed.
     */
    val senderLabel: @Composable () -> Unit = {
        Text(text = "Mittente (facoltativo)")
    }

    /**
     * The label switches to the in-progress text while gloricercainesecuzione is true.
     */
    val searchButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = if (gloricercainesecuzione) "Ricerca in corso..." else "Cerca")
    }

    /**
     * gloricercafermarichiesta is the same flag the search lambdas negate to decide whether to
     * continue, so "Arresto..." stays shown until the running search notices it.
     */
    val stopButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = if (gloricercafermarichiesta) "Arresto..." else "Ferma")
    }

    /**
     * Progress row for a running search: the "di" total appears only when the total exceeds the
     * matches found, e.g. 3 found of 10 gives "Trovate 3 di 10", while 10 of 10 gives "Trovate
     * 10". The online position line appears only when at least one online folder is counted.
     */
    val progressItem: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        Text(text = if (gloricercatotalevivo > gloricercatrovativivo) "Trovate ${gloricercatrovativivo} di ${gloricercatotalevivo}" else "Trovate $gloricercatrovativivo", modifier = Modifier.padding(vertical = 4.dp))
        if (gloricercatotalecartelleonlinevivo > 0) {
            // The position text comes from posizionericercatestofnz, and it is shown only once the
            // online counters are set.
            Text(text = "Ricerca online: ${posizionericercatestofnz()}", modifier = Modifier.padding(bottom = 4.dp))
        }
    }

    /**
     * Used after a search ends early. The outcome is read from gloricercaesito.
     */
    val stoppedItem: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Any outcome other than "fermata" is reported as an error, together with the last
            // error text.
            Text(
                text = if (gloricercaesito == "fermata") "Ricerca fermata: ${posizionericercatestofnz()}" else "Ricerca interrotta da un errore (${gloricercaerrorevivo}): ${posizionericercatestofnz()}",
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * A plain label for the print button.
     */
    val printButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Stampa")
    }
}
