/*
 * Shared Compose building blocks for the app's screens: the top header bar, filled buttons, a
 * dialog whose buttons are coloured and ordered by role, collapsible accordion groups and labelled
 * items. A dialog button's role is a plain string. ordineruolofnz ranks it against glordineruoli,
 * coloreruolofnz picks its fill colour and pulsantepienofnz draws it. Colours, corner radius and
 * logo height come from the glo* globals, so each piece follows the current theme values whenever
 * it composes. The accordion leaves its open state to the caller, which passes aperto and flips it
 * in altocco.
 */
package it.dortalin.mail

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat

// Ordine dei ruoli usato per ordinare i pulsanti dei dialoghi
var glordineruoli = listOf("annulla", "distruttivo", "secondario", "conferma")

// Intestazione: nome a sinistra, logo al centro, impostazioni e aiuto a destra
@Composable
fun intestazionegraficafnz(alimpostazioni: () -> Unit, alaiuto: () -> Unit) {
    // The context is read during composition and captured by the click lambdas, so both the
    // resource lookups and apriurlfnz use the hosting Activity's context.
    val context = LocalContext.current
    // The name has no weight, so it is measured first at its natural width. The middle Box takes
    // whatever the name and the two 44dp buttons leave over. As a result the logo is centred in
    // that leftover space, not on the screen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(glocolorepannello)
            .statusBarsPadding() // Sotto la barra di sistema
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A longer name makes the logo area narrower. The two buttons keep their fixed 44dp width.
        Text(
            text = nomeappvisibilefnz(),
            color = glocoloreaccento,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp
        )

        // Contenitore che sfrutta lo spazio rimanente
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // The logo is looked up by name at runtime, and getIdentifier returns 0 when no
            // drawable with that name exists in this package. So a wrong or removed name falls
            // through to the text fallback instead of crashing in painterResource.
            val residlogo = context.resources.getIdentifier(glonomelogo, "drawable", context.packageName)

            // Only an id that resolved reaches painterResource, which would throw on id 0.
            if (residlogo != 0) {
                // This drawable is used only to read the intrinsic size. painterResource loads the
                // image again to draw it, and a null drawable falls through to a ratio of 1.
                val drawable = ContextCompat.getDrawable(context, residlogo)
                
                // Calcola il rapporto dimensionale dell'immagine per non distorcerla
                val rapporto = if (drawable != null && drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                    // The width follows the drawable's own proportions. For example, a 300x100
                    // logo gives 3.0, so with a height of 40dp the image is 120dp wide.
                    drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat()
                } else {
                    // Drawables with no intrinsic size report -1, which would make the width zero
                    // or negative. A ratio of 1 draws the logo as a square of height
                    // gloaltezzalogo.
                    1f // Valore di sicurezza se le dimensioni non sono disponibili
                }

                // The logo's click area is the image's own computed size, so it opens glourlsito
                // only when the drawn logo itself is tapped.
                Image(
                    painter = painterResource(id = residlogo),
                    contentDescription = "Logo DortaLin",
                    modifier = Modifier
                        .height(gloaltezzalogo)
                        .width(gloaltezzalogo * rapporto) // Applica la larghezza derivata
                        .clickable { apriurlfnz(context, glourlsito) }
                )
            } else {
                // Fallback testuale se la risorsa del logo non esiste
                Text(
                    text = gloanalyst,
                    modifier = Modifier
                        .clickable { apriurlfnz(context, glourlsito) }
                        .padding(8.dp),
                    color = glocoloretesto,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Pulsante IMPOSTAZIONI: ingranaggio in un riquadro di tocco da 44dp
        Box(
            modifier = Modifier
                .size(44.dp)                  // bersaglio tocco GRANDE (mobile)
                .clickable { alimpostazioni() },
            contentAlignment = Alignment.Center
        ) {
            // The icon is 26dp, but the whole 44dp box is the touch target.
            iconaingranaggiofnz(26.dp, glocoloretesto)
        }

        // Pulsante AIUTO
        Box(
            modifier = Modifier
                .size(44.dp)
                .clickable { alaiuto() },
            contentAlignment = Alignment.Center
        ) {
            // The help button is a plain "?" glyph in the accent colour, so it needs no drawable.
            Text(
                text = "?",
                color = glocoloreaccento,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// Colore di un pulsante in base al suo ruolo
fun coloreruolofnz(ruolo: String): Color {
    // "annulla" and any unknown role both get the neutral colour.
    return when (ruolo) {
        "distruttivo" -> glocoloreerrore
        "conferma" -> glocolorebottoneprimario
        "secondario" -> glocoloreaccento
        else -> glocolorebottoneneutro
    }
}

// Posizione di un ruolo nell'ordine dei pulsanti
fun ordineruolofnz(ruolo: String): Int {
    // Roles not in glordineruoli get 99, so they sort after the four known ones. Because
    // sortedWith is stable, buttons with equal rank keep the order the caller gave.
    val pos = glordineruoli.indexOf(ruolo)    // ruolo sconosciuto in fondo
    // With the current list, "annulla" gives 0, "distruttivo" 1, "secondario" 2 and "conferma" 3.
    if (pos >= 0) { return pos }
    // For example, a role "altro" gets 99 and is drawn below "conferma".
    return 99
}

// Pulsante pieno: sfondo del colore dato, testo centrato
@Composable
fun pulsantepienofnz(testo: String, colore: Color, altocco: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so padding passed in, such as the 8dp top gap, stays
    // outside the clip, background and click area. The height then fixes the coloured button at
    // 44dp.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(colore)
            .clickable { altocco() }
            .height(44.dp),
        contentAlignment = Alignment.Center
    ) {
        // The text colour is glocoloretestobottone for every role, so the background colour is the
        // only thing that tells the roles apart.
        Text(
            text = testo,
            color = glocoloretestobottone,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// Dialogo generico: i pulsanti sono colorati secondo il ruolo e, se richiesto,
// ordinati per ruolo; 'contenutoextra' va tra il messaggio e i pulsanti.
data class PulsanteDialogo(val testo: String, val ruolo: String, val azione: () -> Unit)
/**
 * With sorting on, "annulla" always comes first and "conferma" last, whatever order pulsanti
 * arrives in. Pass ordinaperruolo = false to keep the caller's order exactly.
 */
@Composable
fun finestraruolifnz(titolo: String, messaggio: String, pulsanti: List<PulsanteDialogo>, alindietro: () -> Unit, ordinaperruolo: Boolean = true, contenutoextra: @Composable () -> Unit = {}) {
    // ordinamento per ruolo (opzionale)
    val ordinati = if (ordinaperruolo) { pulsanti.sortedWith(Comparator { x, y -> compareValues(ordineruolofnz(x.ruolo), ordineruolofnz(y.ruolo)) }) } else { pulsanti }  // copia riordinata, la lista originale NON si tocca
    // A tap outside does not close the dialog. Only the back key, through alindietro, or a
    // button's own azione can close it, so every azione must hide the dialog itself.
    Dialog(
        onDismissRequest = alindietro,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false)
    ) {
        // The background and border use the same gloraggio shape, so the border follows the
        // rounded corners. They come before the padding, so the 16dp padding is inside the panel.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(glocolorepannello, RoundedCornerShape(gloraggio))
                .border(width = 1.dp, color = glocoloreseparatore, shape = RoundedCornerShape(gloraggio))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // An empty titolo or messaggio drops the text together with its bottom padding, so no
            // blank gap remains.
            if (titolo.isNotEmpty()) {
                // The title is set apart from the message by the accent colour and 15sp bold text.
                Text(
                    text = titolo,
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = glocoloreaccento,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // The message is followed by 12dp of padding, more than the title's 8dp, which
            // separates it from the extra content and the buttons.
            if (messaggio.isNotEmpty()) {
                Text(
                    text = messaggio,
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = glocoloretesto,
                    fontSize = 14.sp
                )
            }
            // Contenuto aggiuntivo opzionale
            contenutoextra()
            // Ogni pulsante prende tutta la riga, colore dal ruolo
            for (btn in ordinati) {
                // The buttons are stacked from top to bottom in sorted order. For example, passing
                // conferma then annulla draws annulla on top and conferma at the bottom, each full
                // width with 8dp above it.
                pulsantepienofnz(btn.testo, coloreruolofnz(btn.ruolo), btn.azione, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            }
        }
    }
}

// Gruppo a fisarmonica: la testata cliccabile apre/chiude il contenuto sotto di essa
@Composable
fun gruppofisarmonicafnz(titolo: String, aperto: Boolean, altocco: () -> Unit, coloretitolo: Color = glocoloretesto, contenuto: @Composable ColumnScope.() -> Unit) {
    // Testata: se aperto solo gli angoli alti sono arrotondati
    val formatesta = if (aperto) RoundedCornerShape(gloraggio, gloraggio, 0.dp, 0.dp) else RoundedCornerShape(gloraggio)
    // The top padding sits before clip and clickable, so the 8dp gap above the header is neither
    // coloured nor tappable. The inner padding comes after, so the whole padded header responds to
    // taps.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp).clip(formatesta).background(glocolorepannello).clickable { altocco() }.padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes the title fill the row, which pushes the arrow to the right edge. The
        // title is shown in upper case whatever case the caller passes.
        Text(
            text = titolo.uppercase(),
            modifier = Modifier.weight(1f),
            color = coloretitolo,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp
        )
        // The arrow is a plain character, so it follows the text colour and size, and no icon is
        // needed.
        Text(
            text = if (aperto) "^" else "v",  // ^ se aperto, v se chiuso
            color = glocoloreaccento,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
    // The body is composed only while open. Any state remembered inside contenuto is lost when the
    // group closes.
    if (aperto) {
        // Corpo: angoli bassi arrotondati, bordo sottile
        val formatocorpo = RoundedCornerShape(0.dp, 0.dp, gloraggio, gloraggio)
        // The offset moves the body only where it is drawn, not where it is laid out. Its top
        // border overlaps the header's bottom edge by 1dp, and the content below does not move.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (-1).dp)  // sovrappone di 1dp corpo e testata
                .background(glocoloresfondoinput, formatocorpo)
                .border(width = 1.dp, color = glocoloreseparatore, shape = formatocorpo)  // bordo tenue, appena per distinguerlo dallo sfondo
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The contenuto lambda runs with this Column as its ColumnScope, so any weight or
            // alignment the caller sets applies inside the bordered body.
            contenuto()
        }
    }
}

// Voce singola: etichetta piccola sopra e contenuto in colonna
@Composable
fun vocesingolafnz(titolo: String, contenuto: @Composable ColumnScope.() -> Unit) {
    // No wrapper is used here: the label and the Column are both emitted into the caller's layout,
    // which places them.
    Text(
        text = titolo.uppercase(),
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        color = glocoloretesto,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp
    )
    // The Column stacks the caller's content under the label and gives it a ColumnScope, whatever
    // layout holds this item.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The content has no padding of its own here, so any indent comes from the caller.
        contenuto()
    }
}
