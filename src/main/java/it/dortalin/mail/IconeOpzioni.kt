/*
 * Draws a small outline icon, picked by the string key tipo, on a square Canvas sized by
 * dimensione and painted with colore. Every shape is placed at fractions of lato measured from the
 * centre (cx, cy), so one set of proportions works at any size. Each branch of the when draws one
 * icon from circles, ovals, lines, arcs, rounded rectangles and Paths. A key that matches no
 * branch falls back to a plain ring. The function keeps no state, so it only redraws when its
 * arguments change.
 */
package it.dortalin.mail

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun iconaopzionefnz(tipo: String, dimensione: Dp = 20.dp, colore: Color = glocoloreaccento) {
    // Modifier.size makes the Canvas square, so width and height both equal dimensione converted
    // to pixels.
    Canvas(Modifier.size(dimensione)) {
        // The shorter side scales every shape. For example, 20.dp at density 2 gives lato = 40 px.
        val lato = size.minDimension
        val cx = size.width / 2f
        val cy = size.height / 2f
        // Stroke width is 9% of the side: with lato = 40 px, tratto = 3.6 px. The stroked shapes
        // keep clear of the edges so the stroke is not clipped.
        val tratto = lato * 0.09f
        when (tipo) {
            "account" -> {
                // Testa.
                drawCircle(colore, lato * 0.18f, Offset(cx, cy - lato * 0.16f))
                // Spalle (arco).
                val spalle = Path()
                spalle.moveTo(cx - lato * 0.32f, cy + lato * 0.38f)
                // The control point at the centre bends the curve upward between two points that
                // are 0.38 lato below the centre.
                spalle.quadraticBezierTo(cx, cy, cx + lato * 0.32f, cy + lato * 0.38f)
                drawPath(spalle, colore, style = Stroke(width = tratto))
            }
            "spazio" -> {
                // Cilindro database.
                val rx = lato * 0.36f
                // The top oval runs from -0.40 to -0.14 lato, so its vertical centre is at -0.27.
                // That is where the side lines start.
                val ryTop = cy - lato * 0.40f
                val h = lato * 0.26f
                drawOval(colore, Offset(cx - rx, ryTop), Size(rx * 2f, h), style = Stroke(tratto))
                // The side lines run from -0.27 to +0.27 lato. They end at the horizontal midlines
                // of the top oval and of the bottom arc.
                drawLine(colore, Offset(cx - rx, cy - lato * 0.27f), Offset(cx - rx, cy + lato * 0.27f), strokeWidth = tratto)
                drawLine(colore, Offset(cx + rx, cy - lato * 0.27f), Offset(cx + rx, cy + lato * 0.27f), strokeWidth = tratto)
                // The bottom box spans +0.14 to +0.40 lato, so the arc's ends are at +0.27.
                // Sweeping from 0 to 180 degrees clockwise in Compose draws only its lower half.
                drawArc(colore, 0f, 180f, false, Offset(cx - rx, cy + lato * 0.14f), Size(rx * 2f, h), style = Stroke(tratto))
            }
            "anteprima" -> {
                // Elenco puntato.
                for (i in 0..2) {
                    // For i = 0, 1, 2, this gives rows at -0.26, 0 and +0.26 lato.
                    val y = cy - lato * 0.26f + i * lato * 0.26f
                    // The bullet radius follows the stroke width, not lato directly, so dots and
                    // lines keep the same visual weight.
                    drawCircle(colore, tratto * 0.9f, Offset(cx - lato * 0.36f, y))
                    drawLine(colore, Offset(cx - lato * 0.20f, y), Offset(cx + lato * 0.36f, y), strokeWidth = tratto)
                }
            }
            "generale" -> {
                // Globo: cerchio, equatore e meridiano.
                val r = lato * 0.42f
                drawCircle(colore, r, Offset(cx, cy), style = Stroke(tratto))
                drawLine(colore, Offset(cx - r, cy), Offset(cx + r, cy), strokeWidth = tratto)
                // The oval is 0.84 lato tall, which is twice r. It therefore touches the circle at
                // the top and the bottom.
                drawOval(colore, Offset(cx - lato * 0.18f, cy - r), Size(lato * 0.36f, lato * 0.84f), style = Stroke(tratto * 0.8f))
            }
            "suoneria" -> {
                // Campanella.
                val campana = Path()
                // The outline starts at the top and goes down the left curve, across the rim at
                // +0.26, and back up the right curve to close.
                campana.moveTo(cx, cy - lato * 0.36f)
                campana.quadraticBezierTo(cx - lato * 0.34f, cy - lato * 0.30f, cx - lato * 0.30f, cy + lato * 0.14f)
                campana.lineTo(cx - lato * 0.38f, cy + lato * 0.26f)
                campana.lineTo(cx + lato * 0.38f, cy + lato * 0.26f)
                campana.lineTo(cx + lato * 0.30f, cy + lato * 0.14f)
                campana.quadraticBezierTo(cx + lato * 0.34f, cy - lato * 0.30f, cx, cy - lato * 0.36f)
                drawPath(campana, colore, style = Stroke(tratto))
                // The filled dot is centred at +0.36 with radius 0.08, so it sits 0.02 lato below
                // the rim.
                drawCircle(colore, lato * 0.08f, Offset(cx, cy + lato * 0.36f))
            }
            "firma" -> {
                val path = Path()
                // Three chained quadratic curves make one open wavy stroke from left to right.
                path.moveTo(cx - lato * 0.38f, cy + lato * 0.14f)
                path.quadraticBezierTo(cx - lato * 0.20f, cy - lato * 0.30f, cx - lato * 0.02f, cy + lato * 0.06f)
                path.quadraticBezierTo(cx + lato * 0.16f, cy + lato * 0.34f, cx + lato * 0.30f, cy - lato * 0.10f)
                path.quadraticBezierTo(cx + lato * 0.36f, cy - lato * 0.26f, cx + lato * 0.40f, cy - lato * 0.10f)
                drawPath(path, colore, style = Stroke(tratto))
            }
            "testo" -> {
                for (i in 0..2) {
                    val y = cy - lato * 0.26f + i * lato * 0.26f
                    // The row lengths are 0.7, 0.5 and 0.6 lato, all starting at cx - 0.38. The
                    // first row therefore ends at cx + 0.32.
                    val w = lato * listOf(0.7f, 0.5f, 0.6f)[i]
                    drawLine(colore, Offset(cx - lato * 0.38f, y), Offset(cx - lato * 0.38f + w, y), strokeWidth = tratto)
                }
            }
            "link" -> {
                // Anello di catena obliquo.
                rotate(degrees = -35f, pivot = center) {
                    // The corner radius is half of the 0.28 height, so each short end is a full
                    // semicircle.
                    val r = lato * 0.14f
                    // The first rectangle spans -0.34 to +0.06 lato and the second spans -0.06 to
                    // +0.34. They overlap by 0.12 lato. Both are drawn inside the -35 degree
                    // rotation about the centre.
                    drawRoundRect(colore, Offset(cx - lato * 0.34f, cy - r), Size(lato * 0.40f, lato * 0.28f), cornerRadius = CornerRadius(r, r), style = Stroke(tratto))
                    drawRoundRect(colore, Offset(cx - lato * 0.06f, cy - r), Size(lato * 0.40f, lato * 0.28f), cornerRadius = CornerRadius(r, r), style = Stroke(tratto))
                }
            }
            "allegati" -> {
                val path = Path()
                // The open path goes down the left side, curves across the bottom, and rises on
                // the right to -0.22 lato.
                path.moveTo(cx - lato * 0.05f, cy - lato * 0.38f)
                path.lineTo(cx - lato * 0.05f, cy + lato * 0.22f)
                path.quadraticBezierTo(cx - lato * 0.05f, cy + lato * 0.42f, cx + lato * 0.15f, cy + lato * 0.42f)
                path.quadraticBezierTo(cx + lato * 0.35f, cy + lato * 0.42f, cx + lato * 0.35f, cy + lato * 0.18f)
                path.lineTo(cx + lato * 0.35f, cy - lato * 0.22f)
                drawPath(path, colore, style = Stroke(tratto))
                // The top bar spans -0.28 to +0.02 lato, at the same height as the start of the
                // path.
                drawLine(colore, Offset(cx - lato * 0.28f, cy - lato * 0.38f), Offset(cx + lato * 0.02f, cy - lato * 0.38f), strokeWidth = tratto)
            }
            "copia" -> {
                // This draws a ring with two strokes from its centre: one going up 0.26 lato, and
                // one going right 0.20 and down 0.06 lato.
                drawCircle(colore, lato * 0.40f, Offset(cx, cy), style = Stroke(tratto))
                drawLine(colore, Offset(cx, cy), Offset(cx, cy - lato * 0.26f), strokeWidth = tratto)
                drawLine(colore, Offset(cx, cy), Offset(cx + lato * 0.20f, cy + lato * 0.06f), strokeWidth = tratto)
            }
            "mail" -> {
                // Busta: rettangolo bordo con lembo.
                drawRoundRect(colore, Offset(cx - lato * 0.38f, cy - lato * 0.28f), Size(lato * 0.76f, lato * 0.56f), cornerRadius = CornerRadius(lato * 0.04f), style = Stroke(tratto))
                // The V starts 0.02 lato inside the rectangle's top corners and meets at cx, 0.06
                // lato below the centre.
                val lembo = Path()
                lembo.moveTo(cx - lato * 0.36f, cy - lato * 0.24f)
                lembo.lineTo(cx, cy + lato * 0.06f)
                lembo.lineTo(cx + lato * 0.36f, cy - lato * 0.24f)
                drawPath(lembo, colore, style = Stroke(tratto))
            }
            "immagini" -> {
                // This frame is 0.08 lato taller than the mail rectangle. That leaves room for the
                // dot and the open zigzag below it.
                drawRoundRect(colore, Offset(cx - lato * 0.38f, cy - lato * 0.32f), Size(lato * 0.76f, lato * 0.64f), cornerRadius = CornerRadius(lato * 0.05f), style = Stroke(tratto))
                drawCircle(colore, lato * 0.08f, Offset(cx - lato * 0.16f, cy - lato * 0.10f))
                val monti = Path()
                monti.moveTo(cx - lato * 0.30f, cy + lato * 0.24f)
                monti.lineTo(cx - lato * 0.02f, cy - lato * 0.02f)
                monti.lineTo(cx + lato * 0.14f, cy + lato * 0.12f)
                monti.lineTo(cx + lato * 0.30f, cy + lato * 0.24f)
                drawPath(monti, colore, style = Stroke(tratto))
            }
            else -> drawCircle(colore, lato * 0.30f, Offset(cx, cy), style = Stroke(tratto))
        }
    }
}
