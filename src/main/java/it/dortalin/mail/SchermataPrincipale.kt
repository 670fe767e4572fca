/*
 * Shows the main screen: a header, navigation and sync buttons, then one lazy list holding the
 * unified inbox, each account's folders with unread and flagged counts, and saved drafts.
 * Accounts, counts and drafts are read from the archive inside remember blocks keyed on
 * gloaggiornamento, so they refresh whenever that value changes. Every tap ends in vaifnz with a
 * Schermata target.
 */
package it.dortalin.mail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Schermata PRINCIPALE: intestazione, pulsanti verso le altre schermate, la posta in arrivo di
// tutti gli account, le cartelle di ogni account con le mail da leggere e le bozze salvate.
@Composable
fun schermataprincipalefnz() {
    // Riletti a ogni cambio di gloaggiornamento (sync, letture, spostamenti) e a ogni ritorno qui,
    // perche' la schermata rientra in composizione da capo.
    val conti = remember(gloaggiornamento) { elencacontifnz(archiviofnz()) }
    // Per ogni conto: cartella, mail da leggere, mail contrassegnate.
    val cartelle = remember(gloaggiornamento, conti) {
        // Builds a map from account id to triples of folder, unread count and flagged count. Each
        // folder costs two count queries, so three folders mean six queries, repeated on every
        // gloaggiornamento change.
        conti.associate { conto ->
            conto.id to elencacartellefnz(archiviofnz(), conto.id).map { c ->
                Triple(c, contanonlettifnz(archiviofnz(), c.id), contacontrassegnatifnz(archiviofnz(), c.id))
            }
        }
    }
    // The unified entry counts the unread mail of every INBOX, the folders it gathers.
    val nonletteinarrivo = cartelle.values.flatten().filter { it.first.tipo == "INBOX" }.sumOf { it.second }
    // Each stored row is paired with its decoded draft: the row gives the id and modification
    // time, and the decoded draft gives the subject and recipient.
    val bozze = remember(gloaggiornamento) { elencabozzefnz(archiviofnz()).map { it to bozzadadbfnz(it) } }

    Column(Modifier.fillMaxSize()) {
        intestazionegraficafnz(
            alimpostazioni = { vaifnz(Schermata.Impostazioni) },
            alaiuto = { vaifnz(Schermata.Manuale) }
        )
        // horizontalScroll keeps the four buttons on one line and lets them slide sideways on
        // narrow screens.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { vaifnz(Schermata.ElencoAccount) }) { contenutopulsanteazionefnz({ iconaelencofnz(18.dp, glocoloretesto) }, "Account", 4.dp) }
            TextButton(onClick = { vaifnz(Schermata.Rubrica) }) { contenutopulsanteazionefnz({ iconabustafnz(18.dp, glocoloretesto) }, "Rubrica", 4.dp) }
            // Zero ids leave the search scope on its first option, Tutti gli account, either by
            // matching it or through the fallback to index 0.
            TextButton(onClick = { vaifnz(Schermata.Ricerca(0, 0)) }) { contenutopulsanteazionefnz({ iconacercafnz(18.dp, glocoloretesto) }, "Cerca", 4.dp) }
            // Disabled while a sync runs, so a second tap does not queue the accounts again.
            TextButton(onClick = { aggiornatuttifnz() }, enabled = !glosincronizzazioneattiva && conti.isNotEmpty()) { contenutopulsanteazionefnz({ iconaaggiornafnz(18.dp, glocoloretesto) }, "Aggiorna", 4.dp) }
        }
        // Indeterminate bar, shown for as long as glosincronizzazioneattiva is true.
        if (glosincronizzazioneattiva) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (gloavanzamentoscarico.incorso) Text(testoavanzamentoscaricofnz(gloavanzamentoscarico), Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp), color = glocolorenota, fontSize = 12.sp)
        // Senza account la schermata porta ad aggiungerne uno.
        if (conti.isEmpty()) {
            Text("Nessun account. Aggiungi una casella di posta per iniziare.", Modifier.padding(16.dp), color = glocoloretesto, fontSize = 14.sp)
            // A null account opens the account form for creation rather than for editing.
            pulsantepienofnz("Aggiungi un account", glocolorebottoneprimario, { vaifnz(Schermata.ModificaAccount(null)) }, Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        } else {
            // A new mail starts from the first account; the compose screen lets the sender be changed.
            pulsantepienofnz("Scrivi una nuova mail", glocolorebottoneprimario, { vaifnz(Schermata.Scrivi(nuovabozzafnz(conti.first().id))) }, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp))
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                // cartellaid 0 is the unified inbox of the list screen.
                item { vocecartellafnz("Posta in arrivo di tutti gli account", nonletteinarrivo, 0, glocoloreaccento) { vaifnz(Schermata.Lista(0, 0)) } }
                for (conto in conti) {
                    // Keys carry a conto, cartella or bozza prefix, so an account, a folder and a
                    // draft with the same numeric id never collide in this list.
                    item(key = "conto" + conto.id) {
                        // A blank name falls back to the address. Colour 0 counts as unset, so the
                        // header is drawn in the accent colour instead.
                        Text(conto.nome.ifBlank { conto.indirizzo }, Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp),
                            color = if (conto.colore != 0) Color(conto.colore) else glocoloreaccento, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // orEmpty covers an account with no entry in the map. Each triple is
                    // destructured into the folder, its unread count and its flagged count.
                    items(cartelle[conto.id].orEmpty(), key = { "cartella" + it.first.id }) { (cartella, nonlette, contrassegnate) ->
                        vocecartellafnz(cartella.nomevisibile, nonlette, contrassegnate, glocoloretesto) { vaifnz(Schermata.Lista(conto.id, cartella.id)) }
                    }
                }
                // Le bozze salvate mentre si scrive: toccandone una si riprende a scriverla.
                if (bozze.isNotEmpty()) {
                    item { Text("Bozze", Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp), color = glocoloreaccento, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                    // The key uses the stored row id, which is also the id used to re-read the
                    // draft on tap.
                    items(bozze, key = { "bozza" + it.first.id }) { (riga, bozza) ->
                        Column(Modifier.fillMaxWidth().clickable {
                            // Re-read by id, so the latest saved version is the one reopened.
                            bozzaperidfnz(archiviofnz(), riga.id)?.let { vaifnz(Schermata.Scrivi(bozzadadbfnz(it))) }
                        }.padding(vertical = 8.dp)) {
                            Text(bozza.oggetto.ifBlank { "(senza oggetto)" }, color = glocoloretesto, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Example: with a recipient the line reads A:, the address, a dot and
                            // the short date; without one, only the date is shown.
                            Text((if (bozza.a.isBlank()) "" else "A: ${bozza.a} · ") + formatadatabrevefnz(riga.modificata), color = glocolorenota, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        HorizontalDivider(color = glocoloreseparatore)
                    }
                }
            }
        }
    }
}

// Riga di una cartella: nome, stella con le contrassegnate e numero delle mail da leggere.
@Composable
private fun vocecartellafnz(titolo: String, nonlette: Int, contrassegnate: Int, colore: Color, altocco: () -> Unit) {
    // The whole row is the touch target; the divider below it is drawn outside the clickable area.
    Row(Modifier.fillMaxWidth().clickable { altocco() }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The title takes the remaining width and turns bold only when there is unread mail.
        Text(titolo, Modifier.weight(1f), color = colore, fontSize = 14.sp, fontWeight = if (nonlette > 0) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The unified inbox entry passes 0 here, so it never shows a star.
        if (contrassegnate > 0) {
            iconacontrassegnofnz(14.dp, glocoloreavviso, true)
            // Trailing spaces keep the flagged count apart from the unread number that follows it.
            Text(" $contrassegnate  ", color = glocoloreavviso, fontSize = 13.sp)
        }
        // With zero unread nothing is shown, not a 0.
        if (nonlette > 0) Text("$nonlette", color = glocoloreaccento, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
    HorizontalDivider(color = glocoloreseparatore)
}
