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
internal object `ComposableSingletons$DortaLinMail9Kt` {
    val `lambda$1343354855`: @Composable () -> Unit = {
        Text(text = "${titolofnz()} - Cerca")
    }

    /**
     * The leading space keeps the label apart from the 16 dp icon.
     */
    val `lambda$-1200172216`: @Composable RowScope.() -> Unit = {
        iconaindietrofnz(16.dp, glocoloretesto)
        Text(text = " Indietro")
    }

    val `lambda$-792528347`: @Composable () -> Unit = {
        TextButton(onClick = { indietrofnz() }, content = `lambda$-1200172216`)
    }

    /**
     * TopAppBar is experimental in Material 3, so it needs this opt-in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    val `lambda$-305061077`: @Composable () -> Unit = {
        TopAppBar(title = `lambda$1343354855`, navigationIcon = `lambda$-792528347`)
    }

    val `lambda$1653950005`: @Composable () -> Unit = {
        Text(text = "Testo da cercare (una o piu' voci separate da spazio)")
    }

    val `lambda$-547780386`: @Composable () -> Unit = {
        Text(text = "Mittente (facoltativo)")
    }

    val `lambda$-1019790186`: @Composable RowScope.() -> Unit = {
        Text(text = if (gloricercainesecuzione) "Ricerca in corso..." else "Cerca")
    }

    val `lambda$2060855643`: @Composable RowScope.() -> Unit = {
        Text(text = if (gloricercafermarichiesta) "Arresto..." else "Ferma")
    }

    /**
     * Progress row for a running search: the "di" total appears only when the total exceeds the
     * matches found, e.g. 3 found of 10 gives "Trovate 3 di 10", while 10 of 10 gives "Trovate
     * 10". The online position line appears only when at least one online folder is counted.
     */
    val `lambda$-745308282`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        Text(text = if (gloricercatotalevivo > gloricercatrovativivo) "Trovate ${gloricercatrovativivo} di ${gloricercatotalevivo}" else "Trovate $gloricercatrovativivo", modifier = Modifier.padding(vertical = 4.dp))
        if (gloricercatotalecartelleonlinevivo > 0) {
            Text(text = "Ricerca online: ${posizionericercatestofnz()}", modifier = Modifier.padding(bottom = 4.dp))
        }
    }

    val `lambda$-1301445137`: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Any outcome other than "fermata" is reported as an error, together with the last
            // error text.
            Text(
                text = if (gloricercaesito == "fermata") "Ricerca fermata: ${posizionericercatestofnz()}" else "Ricerca interrotta da un errore (${gloricercaerrorevivo}): ${posizionericercatestofnz()}",
                fontWeight = FontWeight.Bold
            )
        }
    }

    val `lambda$555689083`: @Composable RowScope.() -> Unit = {
        Text(text = "Stampa")
    }
}
