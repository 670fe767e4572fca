/*
 * Draws a one-line text strip from testofirmacompattafnz and turns a long press on it into control
 * of the app log. Depending on the stored state, the press turns the log on, turns it off when
 * there is no file, or opens a dialog. The dialog saves the file to a storage-access folder or
 * shares it, with a choice between keeping the log running and stopping it afterwards. Three
 * MutableStates mirror the stored log state for the UI. They are passed into eseguisalvataggiofnz,
 * which refreshes logAttivo and closes the dialog after every save attempt.
 */
package it.dortalin.mail

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * When mostraindicatore is true, a small glotestoaltreimpostazioni label is drawn above the strip.
 */
@Composable
fun bloccofirmalogfnz(mostraindicatore: Boolean) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The initial value is read once. After that, each action that changes the log updates it by
    // hand.
    val logAttivo = remember { mutableStateOf(logattivofnz(context)) }
    // Both flags live only as long as this composition and are lost on a configuration change.
    val mostraDialogo = remember { mutableStateOf(false) }
    // True means "Ferma": stop the log after saving or sharing.
    val disattivaDopoAzione = remember { mutableStateOf(false) }

    // Launched only from the dialog's save button when no valid stored folder exists.
    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri: Uri? ->
        if (uri == null) {
            // Cancelling the folder picker closes the dialog without saving.
            mostraDialogo.value = false
            return@rememberLauncherForActivityResult
        }
        try {
            // The grant is made persistent before the URI is stored, so the saved folder can be
            // reused after a restart through percorsosalvataggiovalidofnz.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            context.getSharedPreferences(glonomeprefslog, Context.MODE_PRIVATE).edit()
                .putString(glochiavelogpercorso, uri.toString())
                .apply()
            // The folder was just picked, so a failure here shows no message and keeps the stored
            // preference.
            eseguisalvataggiofnz(context, disattivaDopoAzione, logAttivo, mostraDialogo, uri, segnalaErrore = false)
        } catch (e: Exception) {
            // Only the exception class name goes to the log, not its message.
            registralogfnz("bloccofirmalogfnz", "scelta cartella", "ERRORE", e.javaClass.simpleName)
            // If any step throws, nothing is saved and the dialog closes with only a log entry.
            mostraDialogo.value = false
        }
    }

    // pointerInput(Unit) is never restarted, so the gesture loop reads the latest lambda through
    // this state instead of capturing the first one.
    val allapressione = rememberUpdatedState<() -> Unit>({
        // There are three cases: log off turns it on; log on with no file turns it off; log on
        // with a file opens the save dialog.
        when {
            // Each branch reads the log state from storage, not from logAttivo, so the decision
            // follows the real state even when the mirrored flag is stale.
            !logattivofnz(context) -> {
                attivalogfnz(context)
                logAttivo.value = true
            }
            // Only the null check on filelogesistentefnz is used here.
            filelogesistentefnz(context) == null -> {
                disattivalogfnz(context)
                // The log is turned off without saving anything, since there is no file to keep.
                logAttivo.value = false
            }
            else -> {
                // Each time the dialog opens, the choice goes back to "Continua", so an earlier
                // "Ferma" is not carried over.
                disattivaDopoAzione.value = false
                mostraDialogo.value = true
            }
        }
    })

    // navigationBarsPadding keeps the strip above the system navigation bar.
    Column(
        modifier = Modifier.fillMaxWidth().background(glocolorepannello).navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The indicator sits outside the press area, so pressing it does not trigger the log
        // action.
        if (mostraindicatore) {
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp), contentAlignment = Alignment.Center) {
                Text(
                    text = glotestoaltreimpostazioni,
                    modifier = Modifier
                        .background(glocoloreareascura, shape = RoundedCornerShape(6.dp))
                        .padding(horizontal = 10.dp, vertical = 2.dp),
                    color = glocolorenota,
                    fontSize = 10.sp
                )
            }
        }
        // The border is visible only while the log is on. When the log is off it is transparent
        // but still takes its 1dp width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    width = 1.dp,
                    color = if (logAttivo.value) glocoloreavviso else Color.Transparent,
                    shape = RoundedCornerShape(6.dp)
                )
                .pointerInput(Unit) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets the hold register even when another
                        // handler has already consumed the down event.
                        awaitFirstDown(requireUnconsumed = false)
                        // Example: if gloduratapressionelog were 800 ms, lifting after 300 ms sets
                        // scaduto to false and nothing happens. Holding past 800 ms lets the
                        // timeout cancel the inner block, so the action runs.
                        var scaduto = true
                        // Holding for gloduratapressionelog without lifting or cancelling leaves
                        // scaduto true and fires the action. A shorter tap clears it and does
                        // nothing.
                        withTimeoutOrNull(gloduratapressionelog) {
                            // A cancellation, such as another handler consuming the gesture, also
                            // ends the wait and counts as a short press.
                            waitForUpOrCancellation()
                            scaduto = false
                        }
                        if (scaduto) {
                            allapressione.value()
                            // Waits for the same finger to lift, so one long hold fires the action
                            // only once per gesture.
                            waitForUpOrCancellation()
                        }
                    }
                }
                .padding(horizontal = 8.dp, vertical = 5.dp),
            contentAlignment = Alignment.Center
        ) {
            // maxLines 1 with an ellipsis keeps the strip one line high whatever the length of the
            // text.
            Text(
                text = testofirmacompattafnz(),
                color = glocolorenota,
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }

    // The dialog is part of this composable's output, so it shows only while bloccofirmalogfnz
    // stays in composition.
    if (mostraDialogo.value) {
        // This is re-checked on every recomposition while the dialog is shown.
        val logRecuperato = logrecuperatofnz(context)
        // Dismissing with back works like Annulla: the dialog closes and nothing is saved or
        // stopped.
        finestraruolifnz(
            titolo = "Salvataggio log",
            messaggio = if (logRecuperato) {
                "File di log recuperato da una scrittura interrotta. Cosa vuoi fare?"
            } else {
                "File di log presente. Cosa vuoi fare?"
            },
            pulsanti = listOf(
                PulsanteDialogo("Salva su cartella...", "conferma") {
                    // Reuses the stored folder when it is still valid. Otherwise it opens the
                    // picker with no starting location.
                    val uri = percorsosalvataggiovalidofnz(context)
                    if (uri != null) {
                        // With a stored folder, a failure clears the preference and tells the user
                        // to pick the folder again.
                        eseguisalvataggiofnz(context, disattivaDopoAzione, logAttivo, mostraDialogo, uri, segnalaErrore = true)
                    } else {
                        // The result arrives in the launcher callback above, which stores the
                        // folder before saving. The dialog stays open until the picker returns.
                        launcher.launch(null)
                    }
                },
                PulsanteDialogo("Condividi", "secondario") {
                    // Unlike saving, sharing does not delete the log file here.
                    val condiviso = condividilogfnz(context)
                    // The log is stopped only if sharing succeeded and "Ferma" was selected.
                    if (condiviso && disattivaDopoAzione.value) {
                        fermalogfnz(context)
                    }
                    // Re-reads the active flag from storage instead of assuming the result of the
                    // steps above.
                    logAttivo.value = logattivofnz(context)
                    // The dialog closes whether or not sharing succeeded. The sharing result only
                    // decides whether the log is stopped.
                    mostraDialogo.value = false
                },
                PulsanteDialogo("Annulla", "annulla") {
                    // Annulla changes nothing in storage, and the Continua/Ferma choice is reset
                    // the next time the dialog opens.
                    mostraDialogo.value = false
                }
            ),
            alindietro = { mostraDialogo.value = false },
            ordinaperruolo = false,
            contenutoextra = {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The two switches share one boolean, so exactly one of them is always
                    // selected.
                    interruttorelogfnz(
                        testo = "Continua",
                        selezionato = !disattivaDopoAzione.value,
                        modifier = Modifier.weight(1f),
                        altocco = { disattivaDopoAzione.value = false }
                    )
                    // spaziatura tra i due interruttori
                    Box(
                        modifier = Modifier.padding(horizontal = 4.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                    }
                    interruttorelogfnz(
                        testo = "Ferma",
                        selezionato = disattivaDopoAzione.value,
                        modifier = Modifier.weight(1f),
                        altocco = { disattivaDopoAzione.value = true }
                    )
                }
                Text(
                    text = if (disattivaDopoAzione.value) {
                        "Il log verra' disattivato dopo l'azione scelta."
                    } else {
                        "Il log resta attivo e il file riparte da zero al prossimo evento."
                    },
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = glocolorenota,
                    fontSize = 12.sp
                )
            }
        )
    }
}

/* Esegue il salvataggio vero e proprio nella cartella scelta (o gia' memorizzata) e
 * aggiorna lo stato del pannello. Se `segnalaErrore` e' vero (riuso di un percorso
 * gia' memorizzato) un errore azzera la preferenza e informa l'utente con un
 * messaggio; con il percorso appena scelto dal selettore cartella non viene
 * mostrato alcun avviso. */
private fun eseguisalvataggiofnz(context: Context, disattivaDopo: MutableState<Boolean>, logAttivo: MutableState<Boolean>, mostraDialogo: MutableState<Boolean>, uri: Uri, segnalaErrore: Boolean) {
    // The log file is deleted only after a successful copy, so a failed save keeps it.
    if (salvainsaffnz(context, uri)) {
        // Example: with Ferma selected, a successful copy deletes the file and stops the log, then
        // logAttivo is re-read from storage instead of being set directly.
        eliminafilelogfnz(context)
        // Stopping comes after the delete and only when "Ferma" was chosen. Otherwise the log
        // stays on with a fresh file.
        if (disattivaDopo.value) fermalogfnz(context)
        logAttivo.value = logattivofnz(context)
    } else if (segnalaErrore) {
        azzerapercorsosalvataggiofnz(context)
        // The message asks for a new long press, which reopens this dialog. With the preference
        // cleared, the save button then opens the picker.
        android.widget.Toast.makeText(context, "Cartella non piu' accessibile: tieni premuto di nuovo e scegli di nuovo la cartella.", android.widget.Toast.LENGTH_LONG).show()
    }
    // The dialog closes whether the save succeeded or failed.
    mostraDialogo.value = false
}

/**
 * Stateless: the caller owns the selection and must update it in altocco, as bloccofirmalogfnz
 * does through disattivaDopoAzione.
 */
@Composable
fun interruttorelogfnz(testo: String, selezionato: Boolean, modifier: Modifier, altocco: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the click ripple follow the
    // 8dp rounded shape.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selezionato) glocoloreaccento.copy(alpha = 0.2f) else Color.Transparent)
            .border(1.dp, if (selezionato) glocoloreaccento else glocoloreseparatore, RoundedCornerShape(8.dp))
            .clickable(onClick = altocco)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        // The selected option is drawn bold in the accent colour, the other one in the normal text
        // colour.
        Text(
            text = testo,
            color = if (selezionato) glocoloreaccento else glocoloretesto,
            fontWeight = if (selezionato) androidx.compose.ui.text.font.FontWeight.Bold else androidx.compose.ui.text.font.FontWeight.Normal
        )
    }
}
