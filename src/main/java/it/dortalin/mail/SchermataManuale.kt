/*
 * Holds the in-app manual as a list of titled sections and shows them as a column of panels, where
 * tapping a title opens its body. Only one panel can be open at a time: a single remembered index
 * records which one, and every panel compares itself against it when drawing its arrow and body.
 * The section list is a plain top-level var, not Compose state, so reassigning it does not by
 * itself trigger a redraw. A new list shows up only when the screen recomposes for another reason.
 * Leaving the screen is delegated to the caller through alindietro.
 */
package it.dortalin.mail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Manuale delle funzioni in linguaggio piano: di ogni funzione dice a cosa
// serve e, se serve, come si usa.
var glosezionimanuale: List<SezioneManuale> = listOf(
SezioneManuale("1. A cosa serve",
"DortaLinMail riunisce piu' caselle di posta in un'unica app. Puoi leggere, scrivere, cercare e ricevere un avviso appena arriva una mail, senza aprire le caselle una per una."),
SezioneManuale("2. Aggiungere un account",
"Dalla schermata principale tocca Account e poi aggiungi una casella. Scrivi l'indirizzo: l'app riconosce il provider e compila da sola i dati dei server. Serve una password per app, cioe' una password dedicata che si crea nelle impostazioni di sicurezza del provider; durante la procedura trovi le istruzioni per il tuo provider. Prima di salvare, l'app prova la connessione e ti dice cosa correggere se qualcosa non va."),
SezioneManuale("3. Cartelle e lettura",
"Nella schermata principale vedi le cartelle di ogni account con il numero delle mail da leggere. La voce in alto riunisce la posta in arrivo di tutti gli account. Le immagini che arrivano da internet restano nascoste finche' non tocchi Mostra immagini: cosi' chi scrive non sa se hai aperto la mail."),
SezioneManuale("4. Cercare",
"Con Cerca trovi una mail per mittente, destinatario, oggetto o testo, in un solo account o in tutti. Puoi cercare solo nella copia salvata sul telefono, che e' immediata, solo sul server, che trova anche le mail piu' vecchie, oppure in entrambi."),
SezioneManuale("5. Scrivere e inviare",
"Tocca Scrivi una nuova mail, scegli da quale account inviare e compila destinatari, oggetto e testo. Cc e Ccn servono per mettere altre persone in copia, in chiaro o nascoste. La bozza si salva da sola mentre scrivi e la ritrovi nella schermata principale. Se invii senza oggetto, o dimentichi un allegato di cui parli nel testo, l'app ti avvisa prima."),
SezioneManuale("6. Allegati e CreaLink",
"Scegli un file dal telefono o scatta una foto. Se il file sta nel limite della casella decidi tu: allegarlo alla mail oppure inviarlo come link CreaLink; l'app non sceglie mai al posto tuo. Se il file e' troppo grande passa da CreaLink: si apre la pagina, accedi, carichi il file e copi il link. Tornando nell'app ti viene proposto di inserire il link nella mail."),
SezioneManuale("7. Notifiche istantanee",
"L'app mantiene una connessione sempre attiva con le tue caselle, per questo vedi un'icona fissa nella barra di stato. Quando arriva una mail ricevi l'avviso e, toccandolo, si apre direttamente quella mail. Per ogni account puoi scegliere avvisi con suono, silenziosi o disattivati."),
SezioneManuale("8. Stampare",
"Seleziona una o piu' mail nell'elenco e scegli Stampa: le mail scelte vengono stampate insieme in un unico documento."),
SezioneManuale("9. Impostazioni e permessi",
"Nelle Impostazioni (ingranaggio in alto) scegli i limiti degli allegati, quanto conservare sul telefono e l'indirizzo del servizio CreaLink. Nel gruppo Permessi vedi cosa serve perche' le notifiche arrivino puntuali: un pallino verde significa a posto, giallo da confermare, rosso da sistemare. Toccando una riga si apre la schermata del telefono dove concedere il permesso."),
)

/**
 * Screen showing each manual section as a collapsible panel; alindietro runs when Indietro is
 * tapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun schermatamanualefnz(alindietro: () -> Unit) {
    // Index of the one open section, or -1 when all are closed, so opening a section closes the
    // one before. Plain remember, so it resets to -1 when the screen is recreated.
    val apertura = remember { mutableStateOf(-1) }
    // The padding(margini) comes before the scroll so content starts below the top bar; the 12.dp
    // padding comes after it, so it scrolls with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Manuale semplice") },
                navigationIcon = {
                    TextButton(onClick = alindietro) { Text("Indietro") }
                },
            )
        },
    ) { margini ->
        Column(
            modifier = Modifier.padding(margini).fillMaxSize()
                .verticalScroll(rememberScrollState()).padding(12.dp)
        ) {
            // The list index is the panel's identity; if the list changes while a section is open,
            // that index points at a different section, or at none.
            for (i in glosezionimanuale.indices) {
                // The section is read by index on every recomposition, so the panel always shows
                // whatever the list holds at that position now.
                val sezione = glosezionimanuale[i]
                // The same shape is used for clip and border so the outline follows the rounded
                // corners.
                val forma = RoundedCornerShape(gloraggio)
                // Clipping comes before the background so the fill is rounded too.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                        .clip(forma).background(glocolorepannello).border(1.dp, glocoloreseparatore, forma)
                ) {
                    // Tapping the open section sets -1 and closes it; tapping any other makes it
                    // the only open one.
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { apertura.value = if (apertura.value == i) -1 else i }
                            .padding(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Weight 1f gives the title the leftover width, so long titles wrap and
                        // the arrow stays at the right edge.
                        Text(
                            sezione.titolo,
                            modifier = Modifier.weight(1f),
                            color = glocoloretesto,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The arrow reads the same index as the body below, so both change in the
                        // same recomposition when a title is tapped. "^" marks the open panel and
                        // "v" marks a closed one.
                        Text(
                            if (apertura.value == i) "^" else "v",
                            color = glocoloreaccento,
                            fontSize = 11.sp,
                        )
                    }
                    // The body is only composed while its section is open.
                    if (apertura.value == i) {
                        // The body's darker background is applied before its padding, so the fill
                        // also covers the 14.dp around the text. This sets the body apart from the
                        // header.
                        Text(
                            sezione.testo,
                            modifier = Modifier.fillMaxWidth().background(glocoloreareascura).padding(14.dp),
                            color = glocolorenota,
                            fontSize = 13.sp,
                            lineHeight = 20.sp,
                        )
                    }
                }
            }
        }
    }
}
