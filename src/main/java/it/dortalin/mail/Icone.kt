/*
 * Draws the app's icons with a Compose Canvas. Each public composable hands a drawing lambda to
 * iconabasefnz, which sizes a square canvas, and then places lines, arcs and paths at fractions of
 * the canvas side, so any Dp size gives the same shape. The caller chooses the colour and, where
 * offered, the rotation, the fill or a second arrow tip. The reply, reply-all and forward icons
 * share the private helpers frecciacurva and frecciacurvaPunta, with forward drawn mirrored. The
 * last two composables use glomodalitapulsanti to decide whether an action button shows its icon,
 * its text or both.
 */
package it.dortalin.mail

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

// ----------------------------------------------------------------------------
//  ICONE — set di icone vettoriali tracciate con Canvas; ogni icona è
//  definita in proporzione al lato della tela e si adatta a qualunque
//  dimensione.
// ----------------------------------------------------------------------------

@Composable
fun iconabasefnz(dimensione: Dp, disegna: DrawScope.() -> Unit) {
    // Every icon passes through here. The canvas is forced to a square of side dimensione, and
    // disegna runs with DrawScope as receiver on each draw pass, so size inside it is the canvas
    // size in pixels.
    Canvas(modifier = Modifier.size(dimensione)) { disegna() }
}

@Composable
fun iconafrecciafnz(dimensione: Dp, colore: Color, angologradi: Float) {
    iconabasefnz(dimensione) {
        // Modifier.size makes the canvas square, so minDimension is its side. Every coordinate
        // below is a fraction of it, which keeps the icon proportional at any size.
        val s = size.minDimension
        val c = s / 2f
        // Positive degrees turn clockwise about the canvas centre. At 0 the chevron's apex sits at
        // 0.68·s on the right, so 0 points right and 90 points down.
        rotate(angologradi, pivot = Offset(c, c)) {
            val percorso = Path().apply {
                // With s = 100 the chevron runs (32, 20) → (68, 50) → (32, 80). It spans 32 to 68
                // on x and 20 to 80 on y, both centred on 50, so rotating about (50, 50) keeps it
                // in the middle of the square.
                moveTo(s * 0.32f, s * 0.20f)
                lineTo(s * 0.68f, s * 0.50f)
                lineTo(s * 0.32f, s * 0.80f)
            }
            drawPath(
                path = percorso,
                color = colore,
                style = Stroke(width = s * 0.10f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }
    }
}

/**
 * Magnifying glass: a ring for the lens and a thicker diagonal handle.
 */
@Composable
fun iconacercafnz(dimensione: Dp, colore: Color) {
    iconabasefnz(dimensione) {
        val s = size.minDimension
        val raggio = s * 0.26f
        // The lens is pushed up and left of centre to make room for the handle toward the
        // bottom-right corner.
        val centro = Offset(s * 0.4f, s * 0.4f)
        // The ring spans 0.4 ± 0.26, from 0.14·s to 0.66·s, on both axes. Half the stroke adds
        // 0.045·s on each side.
        drawCircle(color = colore, radius = raggio, center = centro, style = Stroke(width = s * 0.09f))
        // 0.7 is close to 1/√2, so the handle starts about on the rim along the diagonal. With s =
        // 100 it runs from (58.2, 58.2) to (88, 88).
        drawLine(
            color = colore,
            start = Offset(centro.x + raggio * 0.7f, centro.y + raggio * 0.7f),
            end = Offset(s * 0.88f, s * 0.88f),
            strokeWidth = s * 0.10f,
            cap = StrokeCap.Round
        )
    }
}

/**
 * Refresh icon: an almost complete circle with a filled arrowhead on one end.
 */
@Composable
fun iconaaggiornafnz(dimensione: Dp, colore: Color) {
    iconabasefnz(dimensione) {
        val s = size.minDimension
        val raggio = s * 0.32f
        val cx = s / 2f
        val cy = s / 2f
        // The sweep runs clockwise from −30°, up and to the right, and ends at 270°, straight up.
        val gradiGiro = 300f
        val inizioGradi = -30f
        drawArc(
            color = colore,
            startAngle = inizioGradi,
            sweepAngle = gradiGiro,
            useCenter = false,
            topLeft = Offset(cx - raggio, cy - raggio),
            size = androidx.compose.ui.geometry.Size(raggio * 2f, raggio * 2f),
            style = Stroke(width = s * 0.10f, cap = StrokeCap.Round)
        )
        // Punta di freccia sull'estremità iniziale dell'arco, calcolata dallo
        // stesso angolo di inizio usato sopra.
        val inizioRad = Math.toRadians(inizioGradi.toDouble())
        // drawArc measures degrees clockwise from 3 o'clock, and cos/sin on the y-down canvas
        // follow the same convention, so this point is exactly where the arc starts. With s = 100
        // it is about (77.7, 34.0). The 300° sweep leaves a 60° gap between 270° and 330°.
        val px = cx + raggio * cos(inizioRad).toFloat()
        val py = cy + raggio * sin(inizioRad).toFloat()
        val punta = Path().apply {
            // With s = 100 and the start point near (77.7, 34.0), the arrowhead's corners are
            // about (63.7, 29.0), (89.7, 34.0) and (75.7, 48.0). drawPath without a style fills
            // this triangle.
            moveTo(px - s * 0.14f, py - s * 0.05f)
            lineTo(px + s * 0.12f, py)
            lineTo(px - s * 0.02f, py + s * 0.14f)
            close()
        }
        drawPath(punta, colore)
    }
}

/**
 * Plus sign: two bars of thickness 0.12·s crossing at the centre, the same length on both axes.
 */
@Composable
fun iconapiufnz(dimensione: Dp, colore: Color) {
    iconabasefnz(dimensione) {
        val s = size.minDimension
        val centro = s * 0.5f
        val inizio = s * 0.18f
        val fine = s * 0.82f
        val spessore = s * 0.12f
        // Round caps extend each line by half its thickness, so the visible cross spans 0.12·s to
        // 0.88·s.
        drawLine(color = colore, start = Offset(centro, inizio), end = Offset(centro, fine), strokeWidth = spessore, cap = StrokeCap.Round)
        drawLine(color = colore, start = Offset(inizio, centro), end = Offset(fine, centro), strokeWidth = spessore, cap = StrokeCap.Round)
    }
}

/**
 * Close icon: two diagonals of the same length crossing at the centre.
 */
@Composable
fun iconaxfnz(dimensione: Dp, colore: Color) {
    iconabasefnz(dimensione) {
        val s = size.minDimension
        val a = s * 0.2f
        val b = s * 0.8f
        val spessore = s * 0.1f
        // The diagonals run from 0.2·s to 0.8·s. The round caps extend each end by about 0.05·s /
        // √2 ≈ 0.035·s per axis, so the visible X spans about 0.165·s to 0.835·s.
        drawLine(color = colore, start = Offset(a, a), end = Offset(b, b), strokeWidth = spessore, cap = StrokeCap.Round)
        drawLine(color = colore, start = Offset(b, a), end = Offset(a, b), strokeWidth = spessore, cap = StrokeCap.Round)
    }
}

@Composable
fun iconaelencofnz(dimensione: Dp, colore: Color) {
    iconabasefnz(dimensione) {
        val s = size.minDimension
        // The three bars are 0.22·s apart, and 0.28 and 0.72 mirror each other about 0.5, so the
        // group is vertically centred.
        for (yRel in listOf(0.28f, 0.50f, 0.72f)) {
            val y = s * yRel
            drawLine(color = colore, start = Offset(s * 0.16f, y), end = Offset(s * 0.84f, y), strokeWidth = s * 0.10f, cap = StrokeCap.Round)
        }
    }
}

@Composable
fun iconamenufnz(dimensione: Dp, colore: Color) {
    iconabasefnz(dimensione) {
        val s = size.minDimension
        val cx = s / 2f
        // The three dots are stacked vertically on the centre line.
        for (yRel in listOf(0.22f, 0.50f, 0.78f)) {
            // With radius 0.07·s and centres 0.28·s apart, each gap between dots is 0.14·s.
            drawCircle(color = colore, radius = s * 0.07f, center = Offset(cx, s * yRel))
        }
    }
}

/**
 * Bin icon: lid, handle, tapered body and two inner ribs, drawn as strokes of different widths.
 */
@Composable
fun iconacestinofnz(dimensione: Dp, colore: Color) {
    iconabasefnz(dimensione) {
        val s = size.minDimension
        val topLip = s * 0.30f
        // Coperchio.
        drawLine(color = colore, start = Offset(s * 0.22f, topLip), end = Offset(s * 0.78f, topLip), strokeWidth = s * 0.07f, cap = StrokeCap.Round)
        // Maniglia.
        val spessore = s * 0.07f
        // The handle's posts stand at 0.42·s and 0.58·s. They rise from the lid at 0.30·s up to
        // 0.16·s and are joined across the top, which forms a loop open at the bottom.
        val ml = s * 0.42f
        val mr = s * 0.58f
        val mt = s * 0.16f
        // The handle strokes are 0.8 of the lid's width, about 0.056·s. The ribs below use 0.6 of
        // it, about 0.042·s.
        drawLine(color = colore, start = Offset(ml, topLip), end = Offset(ml, mt), strokeWidth = spessore * 0.8f, cap = StrokeCap.Round)
        drawLine(color = colore, start = Offset(mr, topLip), end = Offset(mr, mt), strokeWidth = spessore * 0.8f, cap = StrokeCap.Round)
        drawLine(color = colore, start = Offset(ml, mt), end = Offset(mr, mt), strokeWidth = spessore * 0.8f, cap = StrokeCap.Round)
        // Corpo, leggermente trapezoidale.
        val corpo = Path().apply {
            // The body starts at 0.32·s, just under the lid at 0.30·s. The path is left open, so
            // no segment is drawn across the top.
            moveTo(s * 0.28f, s * 0.32f)
            lineTo(s * 0.34f, s * 0.86f)
            lineTo(s * 0.66f, s * 0.86f)
            lineTo(s * 0.72f, s * 0.32f)
        }
        // The body uses the full width of 0.07·s, the same as the lid.
        drawPath(corpo, colore, style = Stroke(width = spessore))
        // Due linee verticali sul corpo.
        val rigaY0 = s * 0.42f
        val rigaY1 = s * 0.76f
        // These reuse the handle's x positions at the top and narrow toward the bottom, following
        // the trapezoid's taper.
        drawLine(color = colore, start = Offset(ml, rigaY0), end = Offset(s * 0.44f, rigaY1), strokeWidth = spessore * 0.6f, cap = StrokeCap.Round)
        drawLine(color = colore, start = Offset(mr, rigaY0), end = Offset(s * 0.56f, rigaY1), strokeWidth = spessore * 0.6f, cap = StrokeCap.Round)
    }
}

/**
 * Folder outline with a right-pointing arrow inside it.
 */
@Composable
fun iconaspostafnz(dimensione: Dp, colore: Color) {
    iconabasefnz(dimensione) {
        val s = size.minDimension
        val spessore = s * 0.08f
        // Cartella (contorno).
        val cartella = Path().apply {
            // Only one contour is drawn. The tab rises between 0.40·s and 0.48·s before the body
            // continues at 0.40·s.
            moveTo(s * 0.14f, s * 0.30f)
            lineTo(s * 0.40f, s * 0.30f)
            lineTo(s * 0.48f, s * 0.40f)
            lineTo(s * 0.86f, s * 0.40f)
            lineTo(s * 0.86f, s * 0.78f)
            lineTo(s * 0.14f, s * 0.78f)
            close()
        }
        drawPath(cartella, colore, style = Stroke(width = spessore, join = StrokeJoin.Round))
        // Asta della freccia.
        drawLine(color = colore, start = Offset(s * 0.34f, s * 0.58f), end = Offset(s * 0.64f, s * 0.58f), strokeWidth = spessore, cap = StrokeCap.Round)
        // Freccia di invio verso destra.
        val freccia = Path().apply {
            // The arrowhead's arms at 0.46·s and 0.70·s stay inside the folder body, which runs
            // from 0.40·s to 0.78·s.
            moveTo(s * 0.52f, s * 0.46f)
            lineTo(s * 0.68f, s * 0.58f)
            lineTo(s * 0.52f, s * 0.70f)
        }
        drawPath(freccia, colore, style = Stroke(width = spessore, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/**
 * Spam icon: an outlined warning triangle with an exclamation mark.
 */
@Composable
fun iconaspamfnz(dimensione: Dp, colore: Color) {
    iconabasefnz(dimensione) {
        val s = size.minDimension
        val centroX = s * 0.5f
        // Triangolo d'avviso con punto esclamativo.
        val triangolo = Path().apply {
            // The apex at the top centre and base corners at 0.12·s and 0.88·s make a triangle
            // 0.76·s wide and 0.68·s tall. The mark sits in its lower, wider part.
            moveTo(centroX, s * 0.14f)
            lineTo(s * 0.88f, s * 0.82f)
            lineTo(s * 0.12f, s * 0.82f)
            close()
        }
        drawPath(triangolo, colore, style = Stroke(width = s * 0.08f, join = StrokeJoin.Round))
        drawLine(
            color = colore,
            start = Offset(centroX, s * 0.40f),
            end = Offset(centroX, s * 0.62f),
            strokeWidth = s * 0.08f,
            cap = StrokeCap.Round
        )
        // The dot's top (0.675·s) stays clear of the line's capped end (0.66·s), leaving a small
        // gap.
        drawCircle(color = colore, radius = s * 0.045f, center = Offset(centroX, s * 0.72f))
    }
}

// Freccia con corpo curvo (tratto orizzontale che piega verso il basso) e
// punta a sinistra; con [doppia] si aggiunge una seconda punta spostata a
// destra. "c" è il lato della tela (lo stesso di size.minDimension).
private fun DrawScope.frecciacurva(c: Float, colore: Color, doppia: Boolean) {
    // One Stroke, 0.09·c wide with round caps and joins, is built once and passed to every part of
    // the arrow.
    val stroke = Stroke(width = c * 0.09f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val corpo = Path().apply {
        moveTo(c * 0.12f, c * 0.46f)
        // The straight run stops at 0.58·c, which leaves the last 0.30·c of the width to the
        // curve.
        lineTo(c * 0.58f, c * 0.46f)
        // The control point at the corner (0.88, 0.46) makes the horizontal run turn smoothly
        // downward, ending at (0.88, 0.78).
        quadraticBezierTo(c * 0.88f, c * 0.46f, c * 0.88f, c * 0.78f)
    }
    drawPath(corpo, colore, style = stroke)
    frecciacurvaPunta(colore, stroke, c, spostamentox = 0f)
    // The second tip is shifted right by 0.18·c, so its vertex lands at 0.30·c, on the body. Both
    // tips share the body's stroke.
    if (doppia) frecciacurvaPunta(colore, stroke, c, spostamentox = c * 0.18f)
}

/**
 * Open chevron whose vertex is at (0.12·c + spostamentox, 0.46·c), the point where the body
 * starts. Its arms reach 0.22·c to the right and 0.22·c up and down. With c = 100 and no shift,
 * the points are (34, 24), (12, 46) and (34, 68).
 */
private fun DrawScope.frecciacurvaPunta(
    colore: Color,
    stroke: Stroke,
    c: Float,
    spostamentox: Float
) {
    drawPath(
        Path().apply {
            moveTo(spostamentox + c * 0.34f, c * 0.24f)
            lineTo(spostamentox + c * 0.12f, c * 0.46f)
            lineTo(spostamentox + c * 0.34f, c * 0.68f)
        },
        colore,
        style = stroke
    )
}

/**
 * Reply arrow, or reply-all when doppia is true. All the drawing is done by frecciacurva.
 */
@Composable
fun iconarispondifnz(dimensione: Dp, colore: Color, doppia: Boolean) {
    iconabasefnz(dimensione) {
        frecciacurva(size.minDimension, colore, doppia)
    }
}

/**
 * Forward arrow, which always has a single tip.
 */
@Composable
fun iconainoltrafnz(dimensione: Dp, colore: Color) {
    iconabasefnz(dimensione) {
        val c = size.minDimension
        // A −1 scale on x about the centre mirrors the reply arrow. The tip then points right and
        // the curve bends down on the left, at 0.12·c.
        scale(scaleX = -1f, scaleY = 1f, pivot = Offset(c / 2f, c / 2f)) {
            frecciacurva(c, colore, doppia = false)
        }
    }
}

@Composable
fun iconaindietrofnz(dimensione: Dp, colore: Color) {
    iconabasefnz(dimensione) {
        val c = size.minDimension
        // This stroke is used only by the chevron. The shaft passes the same 0.09·c width
        // directly.
        val stroke = Stroke(width = c * 0.09f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Corpo diritto, non curvo.
        drawLine(
            color = colore,
            start = Offset(c * 0.88f, c * 0.5f),
            end = Offset(c * 0.14f, c * 0.5f),
            strokeWidth = c * 0.09f,
            cap = StrokeCap.Round
        )
        // The open chevron's vertex coincides with the shaft's left end at 0.14·c, so the shaft's
        // round cap sits under the join.
        drawPath(
            Path().apply {
                moveTo(c * 0.40f, c * 0.24f)
                lineTo(c * 0.14f, c * 0.50f)
                lineTo(c * 0.40f, c * 0.76f)
            },
            colore,
            style = stroke
        )
    }
}

/**
 * Star icon, filled when pieno is true and outlined otherwise.
 */
@Composable
fun iconacontrassegnofnz(dimensione: Dp, colore: Color, pieno: Boolean) {
    iconabasefnz(dimensione) {
        val c = size.minDimension
        val centro = c / 2f
        // An outer radius of 0.42·c leaves the top point 0.08·c from the edge. The inner radius,
        // under half the outer one, sets how deep the valleys cut.
        val raggioPunta = c * 0.42f
        val raggioValle = c * 0.18f
        val stella = Path()
        for (i in 0 until 10) {
            // Ten vertices 36° apart, starting at −90° (straight up, since y grows downward). Even
            // indices use the outer radius and odd ones the inner, which gives five points. With c
            // = 100, i = 0 is (50, 8) and i = 1 is about (60.6, 35.4).
            val angolo = Math.toRadians((-90.0 + i * 36.0))
            val r = if (i % 2 == 0) raggioPunta else raggioValle
            val x = centro + r * cos(angolo).toFloat()
            val y = centro + r * sin(angolo).toFloat()
            if (i == 0) stella.moveTo(x, y) else stella.lineTo(x, y)
        }
        // Closing joins the last valley (i = 9) back to the top point, so the filled and stroked
        // variants share one outline.
        stella.close()
        if (pieno) {
            drawPath(stella, colore)
        } else {
            drawPath(stella, colore, style = Stroke(width = c * 0.07f, join = StrokeJoin.Round))
        }
    }
}

/**
 * Envelope: a rectangle from 0.12·c to 0.88·c across and 0.24·c to 0.76·c down, with a V-shaped
 * flap.
 */
@Composable
fun iconabustafnz(dimensione: Dp, colore: Color) {
    iconabasefnz(dimensione) {
        val c = size.minDimension
        val spessore = c * 0.08f
        drawPath(
            Path().apply {
                moveTo(c * 0.12f, c * 0.24f)
                lineTo(c * 0.88f, c * 0.24f)
                lineTo(c * 0.88f, c * 0.76f)
                lineTo(c * 0.12f, c * 0.76f)
                close()
            },
            colore,
            style = Stroke(width = spessore, join = StrokeJoin.Round)
        )
        drawPath(
            Path().apply {
                // The flap starts and ends on the rectangle's two top corners, so it needs no
                // close(). Its round caps lie over those corners.
                moveTo(c * 0.12f, c * 0.24f)
                // The flap's V meets at the centre, at 0.54·c, below the top edge.
                lineTo(c * 0.5f, c * 0.54f)
                lineTo(c * 0.88f, c * 0.24f)
            },
            colore,
            style = Stroke(width = spessore, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
    }
}

/**
 * Two chevrons mirrored about the vertical centre line, since 0.42 pairs with 0.58 and 0.18 with
 * 0.82, forming a "< >" shape.
 */
@Composable
fun iconasorgentefnz(dimensione: Dp, colore: Color) {
    iconabasefnz(dimensione) {
        val c = size.minDimension
        val sp = c * 0.09f
        drawPath(
            Path().apply {
                moveTo(c * 0.42f, c * 0.20f)
                lineTo(c * 0.18f, c * 0.50f)
                lineTo(c * 0.42f, c * 0.80f)
            },
            colore,
            style = Stroke(width = sp, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
        drawPath(
            Path().apply {
                moveTo(c * 0.58f, c * 0.20f)
                lineTo(c * 0.82f, c * 0.50f)
                lineTo(c * 0.58f, c * 0.80f)
            },
            colore,
            style = Stroke(width = sp, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
    }
}

@Composable
fun iconastampafnz(dimensione: Dp, colore: Color) {
    iconabasefnz(dimensione) {
        val c = size.minDimension
        val sp = c * 0.07f
        // The tray is left open at the bottom. Its sides stop at 0.38·c, where the body
        // rectangle's top edge begins.
        drawLine(color = colore, start = Offset(c * 0.26f, c * 0.14f), end = Offset(c * 0.74f, c * 0.14f), strokeWidth = sp, cap = StrokeCap.Round)
        drawLine(color = colore, start = Offset(c * 0.26f, c * 0.14f), end = Offset(c * 0.26f, c * 0.38f), strokeWidth = sp, cap = StrokeCap.Round)
        drawLine(color = colore, start = Offset(c * 0.74f, c * 0.14f), end = Offset(c * 0.74f, c * 0.38f), strokeWidth = sp, cap = StrokeCap.Round)
        drawPath(
            Path().apply {
                moveTo(c * 0.14f, c * 0.38f)
                lineTo(c * 0.86f, c * 0.38f)
                lineTo(c * 0.86f, c * 0.64f)
                lineTo(c * 0.14f, c * 0.64f)
                close()
            },
            colore,
            style = Stroke(width = sp, join = StrokeJoin.Round)
        )
        // The sheet's stroke is 0.8 of the printer's, about 0.056·c, so it reads lighter than the
        // body.
        drawPath(
            Path().apply {
                // The sheet starts at 0.60·s, above the body's bottom edge at 0.64·s, so it
                // overlaps the body and looks like it comes out of the printer.
                moveTo(c * 0.30f, c * 0.60f)
                lineTo(c * 0.70f, c * 0.60f)
                lineTo(c * 0.70f, c * 0.88f)
                lineTo(c * 0.30f, c * 0.88f)
                close()
            },
            colore,
            style = Stroke(width = sp * 0.8f, join = StrokeJoin.Round)
        )
    }
}

// Indica se [nome] compare nell'elenco separato da virgole (spazi ignorati).
fun azionedirettafnz(nome: String, elenco: String): Boolean =
    elenco.split(",").map { it.trim() }.contains(nome)

// Contenuto di un pulsante d'azione: icona e/o testo secondo
// glomodalitapulsanti ("solotesto"/"soloicona"), separati da [spaziatura]
// quando sono presenti entrambi.
@Composable
fun contenutopulsanteazionefnz(icona: @Composable () -> Unit, testo: String, spaziatura: Dp) {
    // Any value other than these two shows both icon and text.
    val solotesto = glomodalitapulsanti == "solotesto"
    val soloicona = glomodalitapulsanti == "soloicona"
    // The icon is drawn in the default mode and in "soloicona"; only "solotesto" hides it.
    if (!solotesto) icona()
    // The gap is added only when both icon and text are shown.
    if (!solotesto && !soloicona) Spacer(Modifier.width(spaziatura))
    // Text appears in the default mode and in "solotesto", so the default shows icon, gap and text
    // in that order.
    if (!soloicona) Text(testo)
}

// Etichetta di un pulsante con un'icona Material e il testo, secondo glomodalitapulsanti come
// contenutopulsanteazionefnz. The Row keeps icon and text side by side also in a menu item.
@Composable
fun pulsanteconiconafnz(icona: ImageVector, testo: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The Material icon is fixed at 18 dp, with a 4 dp gap before the text whenever both are
        // shown. The content description is null.
        contenutopulsanteazionefnz({ Icon(icona, null, Modifier.size(18.dp)) }, testo, 4.dp)
    }
}
