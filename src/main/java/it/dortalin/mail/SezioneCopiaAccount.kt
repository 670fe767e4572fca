/*
 * Composes the account backup section. It saves accounts and settings to a file in a chosen folder
 * or in Download, and it restores them from a picked document. Both operations share the occupato
 * flag and the esitoMsg result text. The save runs salvacopiafnz and the restore runs
 * ripristinacopiafnz on the IO dispatcher, and each clears occupato and shows the returned message
 * when done. A restore first asks copiaprotettafnz whether the file needs a password, and a
 * protected file goes through a password dialog before eseguiripristinofnz.
 */
package it.dortalin.mail

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Sezione utente "Copia account": salvataggio e ripristino di account e impostazioni su file.
 */
@androidx.compose.runtime.Composable
fun sezionecopiaaccountfnz() {
    // The context is passed to the backup functions to reach the picked files and folders.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Both the save and the restore run in this scope, which is cancelled when the section leaves
    // composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Empty means the file is saved without a password.
    val passwordSalvataggio = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    val passwordConferma = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    // Null means the save goes to the default Download folder.
    val cartella = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<android.net.Uri?>(null) }
    // Shared by save and restore. While it is true, both buttons ignore taps.
    val occupato = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val esitoMsg = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }

    // Holds the picked file while the password dialog is open, because the picker result is gone
    // by the time Ripristina is pressed.
    val uriDaRipristinare = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<android.net.Uri?>(null) }
    val passwordRipristino = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    val chiediPwRipristino = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }

    // A cancelled picker returns null, which keeps the folder chosen before.
    val cartellaLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.OpenDocumentTree()
    ) { uri -> if (uri != null) cartella.value = uri }

    // Each successful pick starts a new coroutine that first checks the file for protection.
    val fileLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) scope.launch {
            // copiaprotettafnz reads the file on the IO dispatcher. It returns null for an
            // unreadable or invalid file, true when a password is needed, and false when the file
            // is unprotected.
            val richiedePassword = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { copiaprotettafnz(ctx, uri) }
            // A protected file opens the dialog with the password field emptied, so an earlier
            // entry is never reused. An unprotected file is restored at once with an empty
            // password.
            if (richiedePassword == null) esitoMsg.value = "File non valido o danneggiato."
            else if (richiedePassword) { uriDaRipristinare.value = uri; passwordRipristino.value = ""; chiediPwRipristino.value = true }
            else eseguiripristinofnz(scope, occupato, esitoMsg, ctx, uri, "")
        }
    }

    androidx.compose.foundation.layout.Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
        horizontalAlignment = androidx.compose.ui.Alignment.Start
    ) {
        androidx.compose.material3.Text(
            "Salva account (con password di accesso) e impostazioni in un file, per ripristinarli dopo una reinstallazione senza rifare le password per app.",
            color = glocolorenota, fontSize = 12.sp
        )

        // Leaving this field empty also hides the confirmation field below it.
        androidx.compose.material3.OutlinedTextField(
            value = passwordSalvataggio.value, onValueChange = { passwordSalvataggio.value = it },
            label = { androidx.compose.material3.Text("Password di salvataggio (facoltativa)") },
            visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
            modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(top = 8.dp)
        )
        // Conferma richiesta solo se si ha digitato qualcosa (password facoltativa).
        if (passwordSalvataggio.value.isNotEmpty()) {
            // Shown only while a save password is typed. If the password is later erased, the old
            // confirmation stays stored but is no longer checked.
            androidx.compose.material3.OutlinedTextField(
                value = passwordConferma.value, onValueChange = { passwordConferma.value = it },
                label = { androidx.compose.material3.Text("Conferma password di salvataggio") },
                visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
                modifier = androidx.compose.ui.Modifier.fillMaxWidth()
            )
            androidx.compose.material3.Text(
                "Senza questa password il file non si puo' ripristinare: conservala.",
                color = glocolorenota, fontSize = 11.sp
            )
        }

        // Shows only the part after the last ':' of the decoded URI. For example, a tree URI that
        // decodes to "...primary:Documents/Backup" shows "Documents/Backup".
        val infoCartella = if (cartella.value == null) "Cartella: Download (predefinita)"
        else "Cartella scelta: " + android.net.Uri.decode(cartella.value.toString()).substringAfterLast(":")
        androidx.compose.material3.Text(infoCartella, color = glocoloretesto,
            modifier = androidx.compose.ui.Modifier.padding(top = 6.dp))
        androidx.compose.foundation.layout.Column(
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            // Passing null opens the picker with no starting folder.
            androidx.compose.material3.TextButton(onClick = { cartellaLauncher.launch(null) }) {
                androidx.compose.material3.Text("Scegli cartella")
            }
            if (cartella.value != null) {
                // Resetting to null makes the save use the default Download folder again.
                androidx.compose.material3.TextButton(onClick = { cartella.value = null }) {
                    androidx.compose.material3.Text("Predefinita (Download)")
                }
            }
        }

        // Checks and launches the save. The button stays tappable while busy, but the check below
        // ignores the tap.
        pulsantepienofnz("Salva dati account", glocolorebottoneprimario, {
            // While an operation runs, further taps are ignored, so two saves or restores never
            // overlap.
            if (!occupato.value) {
                // Consenti anche la password vuota (nessuna password): basta che le due coincidano.
                if (passwordSalvataggio.value.isNotEmpty() && passwordSalvataggio.value != passwordConferma.value) {
                    // The confirmation is checked only for a non-empty password. For example,
                    // password "" with confirmation "abc" still saves, without a password.
                    esitoMsg.value = "Le due password non coincidono."
                } else {
                    occupato.value = true
                    esitoMsg.value = ""
                    // The password and folder are captured before launching, so edits made during
                    // the save do not change it.
                    val pw = passwordSalvataggio.value
                    val dir = cartella.value
                    scope.launch {
                        // salvacopiafnz gets the chosen folder, or null for Download, and returns
                        // a result whose messaggio is always shown, whether the save succeeded or
                        // failed.
                        val r = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { salvacopiafnz(ctx, pw, dir) }
                        // After withContext returns, these updates run on the scope's dispatcher,
                        // not on IO.
                        occupato.value = false
                        esitoMsg.value = r.messaggio
                    }
                }
            }
        }, androidx.compose.ui.Modifier.fillMaxWidth().padding(top = 8.dp))

        // The restore button also ignores taps while busy, so no file is picked during a save.
        pulsantepienofnz("Ripristina da file", glocolorebottoneneutro, {
            // Any MIME type is accepted. The content is validated afterwards by copiaprotettafnz.
            if (!occupato.value) fileLauncher.launch(arrayOf("*/*"))
        }, androidx.compose.ui.Modifier.fillMaxWidth().padding(top = 8.dp))

        // Shown for the whole time occupato is true, during both save and restore.
        if (occupato.value) {
            androidx.compose.material3.Text("Operazione in corso...", color = glocolorenota,
                modifier = androidx.compose.ui.Modifier.padding(top = 6.dp))
        }
        // The last result stays visible until the next operation clears it.
        if (esitoMsg.value.isNotEmpty()) {
            androidx.compose.material3.Text(esitoMsg.value, color = glocoloretesto,
                modifier = androidx.compose.ui.Modifier.padding(top = 6.dp))
        }
    }

    // Se il backup e' protetto, chiedo la password di salvataggio per ripristinare.
    if (chiediPwRipristino.value) {
        // The dialog is shown only for files reported as protected. Both Annulla and the back
        // action close it without restoring.
        finestraruolifnz(
            "Ripristina account",
            "Il file e' protetto da password.",
            listOf(
                PulsanteDialogo("Ripristina", "conferma") {
                    // The URI is read before the dialog is closed. The null check covers a dialog
                    // that is shown while no file has been picked.
                    val u = uriDaRipristinare.value; chiediPwRipristino.value = false
                    // The password is read at the moment of the tap. A wrong one is reported
                    // through the result message of ripristinacopiafnz.
                    if (u != null) eseguiripristinofnz(scope, occupato, esitoMsg, ctx, u, passwordRipristino.value)
                },
                PulsanteDialogo("Annulla", "annulla") { chiediPwRipristino.value = false }
            ),
            { chiediPwRipristino.value = false },
            true
        ) {
            // The field is emptied each time a protected file is picked, before the dialog opens.
            androidx.compose.material3.OutlinedTextField(
                value = passwordRipristino.value, onValueChange = { passwordRipristino.value = it },
                label = { androidx.compose.material3.Text("Password") },
                visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
                modifier = androidx.compose.ui.Modifier.fillMaxWidth()
            )
        }
    }
}

/** Esegue il ripristino sul thread di background e mostra l'esito. */
private fun eseguiripristinofnz(
    scope: kotlinx.coroutines.CoroutineScope,
    occupato: androidx.compose.runtime.MutableState<Boolean>,
    esitoMsg: androidx.compose.runtime.MutableState<String>,
    ctx: android.content.Context,
    uri: android.net.Uri,
    password: String
) {
    // The busy flag is set before launching, so a second tap in the same frame is already refused.
    occupato.value = true
    // Clears the previous result so that only "Operazione in corso..." shows during the restore.
    esitoMsg.value = ""
    // The restore runs in the caller's scope, so it shares the section's lifetime and busy flag.
    scope.launch {
        // The given password is passed as is. It is empty for unprotected files.
        val r = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { ripristinacopiafnz(ctx, uri, password) }
        // Reached whatever the restore outcome was, because ripristinacopiafnz returns a result
        // rather than throwing here.
        occupato.value = false
        esitoMsg.value = r.messaggio
    }
}
