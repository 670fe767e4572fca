/*
 * Holds the app's look and identity as mutable top-level variables, and builds from them the
 * Material color scheme, the footer signature text and two small Canvas icons. The values are
 * plain vars, not Compose state, so nothing observes them. A change shows only where a value is
 * read again, for example through a new call to schemacoloripalettafnz or a recomposition. The
 * second half picks account colors. distanzacolorefnz measures RGB distance, contosimilecolorefnz
 * compares it with glosogliacoloresimile to find an account with a too-similar color, and
 * coloreautomaticocontofnz picks the palette entry farthest from the colors already taken.
 */
package it.dortalin.mail

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.sqrt

/**
 * Base palette, read by schemacoloripalettafnz and by composables directly. Changing a value here
 * does not update screens that have already read it.
 */
var glocoloresfondo: Color = Color(0xFF1E1E26)
var glocolorepannello: Color = Color(0xFF2A2A36)
var glocoloreareascura: Color = Color(0xFF16161E)
var glocoloreseparatore: Color = Color(0xFF3A3A4A)
var glocolorebordoinput: Color = Color(0xFF4A4A5A)
var glocoloresfondoinput: Color = Color(0xFF2D2D37)
var glocoloretesto: Color = Color(0xFFC8C8D2)
var glocoloretestoinput: Color = Color(0xFFB8DEFF)
var glocoloreaccento: Color = Color(0xFF64C8FF)
var glocolorenota: Color = Color(0xFF8CC8FF)
var glocoloreok: Color = Color(0xFF64C864)
var glocoloreerrore: Color = Color(0xFFE05555)
var glocoloreavviso: Color = Color(0xFFFFB432)
var glocolorebottoneprimario: Color = Color(0xFF149650)
var glocolorebottoneneutro: Color = Color(0xFF4A4A6A)
var glocoloretestobottone: Color = Color(0xFFFFFFFF)
var gloraggio: Dp = 10.dp
var glonomeprogetto: String = "PerniceMail"
var glourlsito: String = "https://pernice.example"
var glonomelogo: String = "logopernice"
var gloaltezzalogo: Dp = 40.dp
var gloanalyst: String = "Pernice"
var glodev: String = "Claude AI"
var glolicenza: String = "CC BY 4.0 - pernice.example"
var glotestoaltreimpostazioni: String = "\u25b2 altre impostazioni"

/**
 * Colors are read at call time, so later changes need a new call.
 */
fun schemacoloripalettafnz(): ColorScheme {
 // surface gets the same value as background, so panels look different only where surfaceVariant
 // is used.
 return darkColorScheme(
 primary = glocoloreaccento,
 onPrimary = glocoloresfondo,
 secondary = glocolorebottoneprimario,
 onSecondary = glocoloretestobottone,
 background = glocoloresfondo,
 onBackground = glocoloretesto,
 surface = glocoloresfondo,
 onSurface = glocoloretesto,
 surfaceVariant = glocolorepannello,
 onSurfaceVariant = glocolorenota,
 outline = glocolorebordoinput,
 outlineVariant = glocoloreseparatore,
 error = glocoloreerrore,
 onError = glocoloretestobottone
 )
}

/**
 * Removes every "pernice" in any case, so "PerniceMail" becomes "Mail".
 */
fun nomeappvisibilefnz(): String = glonomeprogetto.replace("pernice", "", ignoreCase = true)

// Colore della palette come testo CSS per la pagina HTML, per esempio "#1E1E26" (alfa escluso).
fun colorecssfnz(colore: Color): String = String.format(Locale.ROOT, "#%06X", colore.toArgb() and 0xFFFFFF)

/**
 * Joins the analyst, developer, version and license values with vertical bars. It is rebuilt from
 * the current values on every call, and piedefirmafnz shows it on one line.
 */
fun testofirmafnz(): String =
 "Analyst: $gloanalyst | Dev: $glodev | v$gloversione | $glolicenza"

// Variante compatta della firma, con le parti separate da punti mediani.
fun testofirmacompattafnz(): String =
 "v$gloversione · Analyst: $gloanalyst · Dev: $glodev · $glolicenza"

fun apriurlfnz(ctx: Context, url: String) {
 // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity; any failure,
 // including no app for the URL, is only logged by class name.
 try { ctx.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
 catch (e: Exception) { registralogfnz("apriurlfnz", "apertura indirizzo", "errore", e.javaClass.simpleName) }
}

/**
 * Draws a gear as a stroked ring plus eight identical rounded rectangles rotated in 45 degree
 * steps around the center. On a 40 px canvas the ring has radius 12.4 px and stroke 8.8 px, so it
 * covers 8 to 16.8 px from the center. Each tooth covers 13.6 to 20 px.
 */
@Composable
fun iconaingranaggiofnz(dimensione: Dp, colore: Color) {
 Canvas(Modifier.size(dimensione)) {
 // Using the smaller side keeps the drawing inside a non-square canvas; the teeth reach exactly
 // 0.5r from the center and overlap the ring.
 val r = size.minDimension
 val c = Offset(size.width / 2f, size.height / 2f)
 drawCircle(colore, radius = r * 0.31f, center = c, style = Stroke(width = r * 0.22f))
 repeat(8) { i ->
 val ang = i * 45f
 withTransform({ rotate(ang, c) }) {
 drawRoundRect(colore, topLeft = Offset(c.x - r * 0.10f, c.y - r * 0.50f), size = Size(r * 0.20f, r * 0.16f), cornerRadius = CornerRadius(r * 0.02f))
 }
 }
 }
}

// Icona a forma di occhio disegnata su Canvas: palpebra a due curve e pupilla piena.
@Composable
fun iconaocchiofnz(dimensione: Dp, colore: Color) {
 // Both lid curves share the same end points, and their control points sit curva above and below
 // the center. A quadratic curve reaches half its control offset, so on a 40 px canvas the eye is
 // 36 px wide, each lid peaks 6 px from the center line, and the pupil radius is 4.8 px.
 Canvas(Modifier.size(dimensione)) {
 val r = size.minDimension
 val c = Offset(size.width / 2f, size.height / 2f)
 val mezzaLarghezza = r * 0.45f
 val curva = r * 0.30f
 val palpebra = Path().apply {
 moveTo(c.x - mezzaLarghezza, c.y)
 quadraticBezierTo(c.x, c.y - curva, c.x + mezzaLarghezza, c.y)
 quadraticBezierTo(c.x, c.y + curva, c.x - mezzaLarghezza, c.y)
 }
 drawPath(palpebra, colore, style = Stroke(width = r * 0.08f))
 drawCircle(colore, radius = r * 0.12f, center = c)
 }
}

/**
 * The footer draws a 1 dp separator line above the signature. It keeps the text at 10 sp on a
 * single line and cuts it with an ellipsis when the width is not enough.
 */
@Composable
fun piedefirmafnz() {
 // The background reaches under the navigation bar while the text stays above it.
 Column(Modifier.fillMaxWidth().background(glocoloreareascura).navigationBarsPadding()) {
 Box(Modifier.fillMaxWidth().height(1.dp).background(glocoloreseparatore))
 Text(testofirmafnz(), modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 5.dp),
 color = glocolorenota, fontSize = 10.sp, letterSpacing = 0.2.sp, textAlign = TextAlign.Center,
 maxLines = 1, overflow = TextOverflow.Ellipsis)
 }
}

// Palette dei colori assegnabili ai conti
var glopalettecoloriaccount: List<Color> = listOf(
 Color(0xFFE05555), // rosso
 Color(0xFFFF8A4C), // arancione
 Color(0xFFFFB432), // ambra
 Color(0xFFB4D432), // verde chiaro
 Color(0xFF64C864), // verde
 Color(0xFF3CC8A0), // teal
 Color(0xFF5AC8FA), // azzurro
 Color(0xFF6496FF), // blu
 Color(0xFF9878FF), // viola chiaro
 Color(0xFFC864E0), // magenta chiaro
 Color(0xFFFF6AB0), // rosa
 Color(0xFFB49878) // nocciola
)
/**
 * Distance below which two colors are treated as similar, on the 0 to 441.7 RGB scale.
 */
var glosogliacoloresimile: Double = 60.0

fun distanzacolorefnz(primo: Int, secondo: Int): Double {
 // Alpha is ignored and the result ranges from 0 to about 441.7. For 0xFFE05555 and 0xFFFF8A4C the
 // differences are 31, 53 and -9, giving sqrt(3851) ≈ 62.1.
 val dr = (android.graphics.Color.red(primo) - android.graphics.Color.red(secondo)).toDouble()
 val dg = (android.graphics.Color.green(primo) - android.graphics.Color.green(secondo)).toDouble()
 val db = (android.graphics.Color.blue(primo) - android.graphics.Color.blue(secondo)).toDouble()
 return sqrt(dr * dr + dg * dg + db * db)
}

/**
 * The account with idescluso is skipped so that one can keep its own color; the first match in
 * list order is returned, or null if none is closer than the threshold.
 */
fun contosimilecolorefnz(candidato: Int, elenco: List<Account>, idescluso: Long): Account? {
 // A colore of 0 is treated as unset, so such accounts never count as similar. With the threshold
 // at 60, the pair from the distanzacolorefnz example, at about 62.1, is just not similar.
 return elenco.firstOrNull { acc ->
 acc.id != idescluso && acc.colore != 0 && distanzacolorefnz(candidato, acc.colore) < glosogliacoloresimile
 }
}

// Sceglie dalla palette il colore più distante da quelli già usati dai conti.
fun coloreautomaticocontofnz(elenco: List<Account>): Int {
 val coloriUsati = elenco.filter { it.colore != 0 }.map { it.colore }
 // Accounts with colore 0 count as having no color, so if none has one the first palette entry is
 // returned.
 if (coloriUsati.isEmpty()) return glopalettecoloriaccount[0].toArgb()
 var migliore = glopalettecoloriaccount[0].toArgb()
 // Starting below zero lets the first palette entry always win the first comparison; with the
 // strict ">" a tie keeps the earlier palette entry.
 var distanzaMax = -1.0
 glopalettecoloriaccount.forEach { colore ->
 val colArgb = colore.toArgb()
 // Each palette color is scored by its distance to the nearest color already in use, so one close
 // match is enough to rule it out.
 var minDist = distanzacolorefnz(colArgb, coloriUsati[0])
 coloriUsati.drop(1).forEach { used -> minDist = kotlin.math.min(minDist, distanzacolorefnz(colArgb, used)) }
 // For example, when only the first palette color is in use, that entry scores 0. The winner is
 // then whichever palette entry lies farthest from it.
 if (minDist > distanzaMax) { distanzaMax = minDist; migliore = colArgb }
 }
 return migliore
}
