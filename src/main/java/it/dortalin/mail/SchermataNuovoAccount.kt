/*
 * Builds the Compose form that creates a mail account, or edits one when account is not null.
 * Creation starts at a step that takes name and address, recognises the provider and prefills
 * servers, ports and security. Editing opens directly on the full form. Every field lives in
 * remembered state seeded from the account. The OAuth, message and busy states are handed as
 * objects to scambioCodiceToken and completaSalvataggioAccount, which fill them from coroutines.
 * Folder sync choices are stored as soon as they change, while the rest reaches
 * completaSalvataggioAccount only through the verify-and-save button.
 */
package it.dortalin.mail

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A null account means creation. alfine leaves the screen: Annulla calls it at once and drops
 * unsaved fields, while the save path passes it on to completaSalvataggioAccount.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun schermatanuovoaccountfnz(account: Account?, alfine: () -> Unit) {
    val context = LocalContext.current
    // Coroutines started here live as long as the screen stays composed, so the token exchange and
    // the save go on even after the effect that started the exchange is cancelled.
    val scope = rememberCoroutineScope()
    // isModifica picks the starting step and relaxes the password requirement. It is also the only
    // way the folder sync section appears.
    val isModifica = account != null
    // Step 1 asks for name and address; any other value shows the full server form.
    var passo by remember { mutableStateOf(if (isModifica) 2 else 1) }
    // Editing keeps the stored name. On creation, step 1 replaces a blank name with the address.
    var nome by remember { mutableStateOf(account?.nome ?: "") }
    var indirizzo by remember { mutableStateOf(account?.indirizzo ?: "") }
    // Hosts start empty on creation and are filled by step 1, either from the recognised provider
    // or from the address domain.
    var imapHost by remember { mutableStateOf(account?.imaphost ?: "") }
    // Ports are held as text so the field can be edited freely. The defaults for a new account are
    // 993 and 465, the usual implicit-TLS ports for IMAP and SMTP, and they stay when no provider
    // is recognised.
    var imapPorta by remember { mutableStateOf((account?.imapporta ?: 993).toString()) }
    // Security is kept as an index: 0 means "SSL" and 1 means "STARTTLS". Any stored value other
    // than "SSL" is shown as STARTTLS.
    var imapSicurezza by remember { mutableStateOf(if ((account?.imapsicurezza ?: "SSL") == "SSL") 0 else 1) }
    var smtpHost by remember { mutableStateOf(account?.smtphost ?: "") }
    var smtpPorta by remember { mutableStateOf((account?.smtpporta ?: 465).toString()) }
    // Same index mapping as the IMAP security: 0 is SSL, 1 is STARTTLS.
    var smtpSicurezza by remember { mutableStateOf(if ((account?.smtpsicurezza ?: "SSL") == "SSL") 0 else 1) }
    // On creation, step 1 overwrites this with the trimmed address, so the username defaults to
    // the full address.
    var utente by remember { mutableStateOf(account?.utente ?: "") }
    // The password always starts empty, even when editing. An empty field while editing means the
    // saved password is kept at save time.
    var password by remember { mutableStateOf("") }
    // Toggled by the eye icon inside the password field; it only changes how the text is drawn.
    var passwordVisibile by remember { mutableStateOf(false) }
    // When editing, the provider is recognised again from the stored address so the Hotmail /
    // Outlook branch below shows up.
    var providerNome by remember { mutableStateOf(if (isModifica) riconosciproviderfnz(account!!.indirizzo)?.nome ?: "" else "") }
    // OAuth Microsoft
    // The states are kept as objects too, since scambioCodiceToken and completaSalvataggioAccount
    // write them.
    val statoUsaOauthMs = remember { mutableStateOf(account?.tipoaccesso == "oauth2microsoft") }
    // The delegates are read for display, while the state objects themselves are what the helper
    // functions write.
    val usaOauthMs by statoUsaOauthMs
    val statoTokenAccesso = remember { mutableStateOf(account?.tokenaccessocifrato ?: "") }
    val tokenAccessoCifrato by statoTokenAccesso
    val statoTokenRefresh = remember { mutableStateOf(account?.tokenrefreshcifrato ?: "") }
    val tokenRefreshCifrato by statoTokenRefresh
    // Expiry of the access token, 0 when none has been obtained; it is copied into the account
    // unchanged at save.
    val statoTokenScadenza = remember { mutableStateOf(account?.tokenscadenza ?: 0L) }
    val tokenScadenza by statoTokenScadenza
    var firma by remember { mutableStateOf(account?.firma ?: "") }
    // Index into Disattivate, Con suono and Silenziose, so the default 1 means notifications with
    // sound.
    var notifiche by remember { mutableStateOf(account?.notifiche ?: 1) }
    // Overwritten in step 1 when a provider is recognised; otherwise it stays true for a new
    // account.
    var salvaInviata by remember { mutableStateOf(account?.salvainviata ?: true) }
    // Read once when the screen first composes. Both the automatic colour and the similarity
    // warning work on this snapshot.
    val accounts = remember { mutableStateOf(elencacontifnz(archiviofnz())) }
    var suoneriaUri by remember { mutableStateOf(account?.suoneriauri ?: "") }
    // A stored colour of 0 counts as unset and gets an automatic colour based on the existing
    // accounts.
    var colore by remember {
        mutableStateOf(if ((account?.colore ?: 0) != 0) account!!.colore
            else coloreautomaticocontofnz(accounts.value))
    }
    // Shown only while editing, but its value is also copied into the account at save, so a new
    // account gets true.
    var sincronizzaTutte by remember { mutableStateOf(account?.sincronizzatuttecartelle ?: true) }
    // Folders are loaded only when editing, and entries of type "TUTTI" are left out of the list.
    val cartelle = remember { mutableStateOf(if (isModifica) elencacartellefnz(archiviofnz(), account!!.id).filter { it.tipo != "TUTTI" } else emptyList()) }
    // Per-folder sync flags, keyed by folder id and seeded from attivasync. An id missing from the
    // map is shown as enabled.
    val sincronizzapercartella = remember { mutableStateMapOf(*cartelle.value.map { it.id to it.attivasync }.toTypedArray()) }
    // Registered here so the ringtone picker result comes back to this composable.
    val launcher = rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult()) { risultato ->
        if (risultato.resultCode == RESULT_OK) {
            // A cancelled picker leaves the current choice alone. A null picked URI becomes "",
            // which is shown as "Come generale".
            suoneriaUri = risultato.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)?.toString() ?: ""
        }
    }
    // Set only in step 1, so while editing it stays empty and no hint appears above the form.
    var istruzioni by remember { mutableStateOf("") }
    // Kept as a state object because scambioCodiceToken and completaSalvataggioAccount write
    // progress and errors into it.
    val statoMessaggio = remember { mutableStateOf("") }
    var messaggio by statoMessaggio
    // Busy flag shared the same way; while it is true the save button is disabled.
    val statoInLavoro = remember { mutableStateOf(false) }
    var inLavoro by statoInLavoro
    // The key is the current value of glooauthmscodice, so the effect runs again whenever a new
    // code is set.
    val chiaveAutorizzazione = glooauthmscodice
    // Runs at first composition and again each time the key changes.
    LaunchedEffect(chiaveAutorizzazione) {
        val codiceAutorizzazione = glooauthmscodice ?: return@LaunchedEffect
        // The code is cleared before the exchange so the same code is never used twice. A later
        // run with a null code returns at once.
        glooauthmscodice = null
        // Clearing the code changes this effect's key, which cancels it: the exchange runs in the
        // screen's scope instead.
        scope.launch {
            // These writes happen on the main thread before the switch to IO, so the message shows
            // and the button greys out while the exchange waits.
            inLavoro = true
            messaggio = "Autorizzazione Microsoft in corso..."
            // The token exchange runs off the main thread. Through their states it fills in the
            // encrypted tokens, the expiry and the OAuth flag.
            withContext(Dispatchers.IO) {
                scambioCodiceToken(codiceAutorizzazione, statoTokenAccesso, statoTokenRefresh, statoTokenScadenza, statoUsaOauthMs, statoMessaggio)
            }
            inLavoro = false
        }
    }
    Scaffold(topBar = { TopAppBar(title = { Text(titolofnz() + (if (isModifica) " - Modifica account" else " - Nuovo account")) }, navigationIcon = { TextButton(onClick = alfine) { testointestazionefnz("Annulla") } }) }) { margini ->
        Column(modifier = Modifier.padding(margini).fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Step 1 shows only the display name and the address; the Continua button does all the
            // prefilling.
            if (passo == 1) {
                OutlinedTextField(value = nome, onValueChange = { nome = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Nome visibile") }, singleLine = true)
                OutlinedTextField(value = indirizzo, onValueChange = { indirizzo = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Indirizzo email") }, singleLine = true)
                if (messaggio.isNotEmpty()) Text(messaggio)
                TextButton(onClick = {
                    if (!indirizzovalidofnz(indirizzo)) {
                        // The screen stays in step 1 with this error shown under the fields.
                        messaggio = "Indirizzo non valido: scrivi un indirizzo come nome@dominio.it"
                    } else {
                        // Clears any earlier error before moving on.
                        messaggio = ""
                        // A blank display name falls back to the address as typed, while the
                        // username gets the trimmed address.
                        if (nome.isBlank()) nome = indirizzo
                        utente = indirizzo.trim()
                        val provider = riconosciproviderfnz(indirizzo)
                        if (provider != null) {
                            // Only a provider value of exactly SSL maps to index 0; anything else
                            // selects STARTTLS.
                            imapHost = provider.imaphost; imapPorta = provider.imapporta.toString(); imapSicurezza = if (provider.imapsicurezza == "SSL") 0 else 1
                            smtpHost = provider.smtphost; smtpPorta = provider.smtpporta.toString(); smtpSicurezza = if (provider.smtpsicurezza == "SSL") 0 else 1
                            // providerNome decides whether step 2 shows the password field or the
                            // Microsoft sign-in button.
                            salvaInviata = provider.salvainviata; istruzioni = provider.istruzioni; providerNome = provider.nome
                        } else {
                            val dominio = indirizzo.substringAfter('@')
                            imapHost = "imap." + dominio; smtpHost = "smtp." + dominio
                            istruzioni = "Provider non riconosciuto: controlla i parametri dei server e usa la password per app se il provider la prevede."
                            // Cleared so that a guessed configuration never shows the Microsoft
                            // branch.
                            providerNome = ""
                        }
                        // Switching the step recomposes the column into the full form; nothing
                        // here leads back to step 1.
                        passo = 2
                    }
                }) { Text("Continua") }
            } else {
                // Shows the provider hint, or the unrecognised-provider warning, from step 1.
                if (istruzioni.isNotEmpty()) Text(istruzioni, Modifier.padding(bottom = 8.dp))
                OutlinedTextField(value = nome, onValueChange = { nome = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Nome") }, singleLine = true)
                OutlinedTextField(value = utente, onValueChange = { utente = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Utente IMAP/SMTP") }, singleLine = true)
                // Con l'accesso OAuth Microsoft la password per app non serve:
                // si nasconde il campo e si offre il bottone di accesso con Microsoft.
                if (!usaOauthMs && providerNome != "Hotmail / Outlook") {
                    // The required-field error is shown only for new accounts, since an empty
                    // field while editing keeps the saved password.
                    val passwordVuota = password.isEmpty() && !isModifica
                    // The visibility toggle sits in a 44 dp clickable box around a 22 dp icon,
                    // which gives a larger touch target.
                    OutlinedTextField(value = password, onValueChange = { password = it }, modifier = Modifier.fillMaxWidth(), label = { Text(if (isModifica) "Password per app (vuota = invariata)" else "Password per app") }, visualTransformation = if (passwordVisibile) VisualTransformation.None else PasswordVisualTransformation(), trailingIcon = { Box(modifier = Modifier.size(44.dp).clickable { passwordVisibile = !passwordVisibile }, contentAlignment = Alignment.Center) { iconaocchiofnz(22.dp, glocoloretesto) } }, supportingText = { if (passwordVuota) Text("Campo obbligatorio", color = glocoloreerrore) }, isError = passwordVuota, singleLine = true)
                }
                // Pulsante di accesso Microsoft senza password: per account @hotmail / @outlook.
                if (providerNome == "Hotmail / Outlook") {
                    // True once the token exchange has succeeded, or from the start when the
                    // stored account already uses OAuth.
                    if (usaOauthMs) {
                        Text("Accesso Microsoft autorizzato (senza password).", Modifier.padding(top = 4.dp, bottom = 4.dp), color = glocoloreok)
                    } else {
                        // Shown only until authorization succeeds. For this provider the password
                        // field never appears.
                        pulsantepienofnz("Accedi con Microsoft (senza password)", glocolorebottoneprimario, {
                            // This only opens the authorization page in a Custom Tab. Tokens are
                            // obtained in the effect that watches glooauthmscodice.
                            CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(costruisciurlautorizzazionemsfnz()))
                        }, Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 4.dp))
                    }
                }
                OutlinedTextField(value = imapHost, onValueChange = { imapHost = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Server posta in arrivo") }, singleLine = true)
                // Only digits are accepted, up to 5 of them, so values up to 99999 can be typed.
                // The 1..65535 range is checked only at save.
                OutlinedTextField(value = imapPorta, onValueChange = { imapPorta = it.filter { c -> c.isDigit() }.take(5) }, modifier = Modifier.fillMaxWidth(), label = { Text("Porta posta in arrivo") }, singleLine = true)
                // The option order must match the save mapping, where index 0 becomes SSL and any
                // other index becomes STARTTLS.
                sceltafnz("Sicurezza IMAP", listOf("SSL", "STARTTLS"), imapSicurezza) { imapSicurezza = it }
                OutlinedTextField(value = smtpHost, onValueChange = { smtpHost = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Server posta in uscita") }, singleLine = true)
                OutlinedTextField(value = smtpPorta, onValueChange = { smtpPorta = it.filter { c -> c.isDigit() }.take(5) }, modifier = Modifier.fillMaxWidth(), label = { Text("Porta posta in uscita") }, singleLine = true)
                sceltafnz("Sicurezza SMTP", listOf("SSL", "STARTTLS"), smtpSicurezza) { smtpSicurezza = it }
                // The selected index is stored as it is in the notifiche field of the account.
                sceltafnz("Notifiche istantanee", listOf("Disattivate", "Con suono", "Silenziose"), notifiche) { notifiche = it }
                // Unlike the other fields this one is not single-line, and the signature is saved
                // untrimmed.
                OutlinedTextField(value = firma, onValueChange = { firma = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Firma") })
                Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = {
                        val intento = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                            // Restricts the picker to notification sounds.
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                            // The title names the account and falls back to the address while the
                            // name is blank.
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Suoneria notifiche - " + (if (nome.isBlank()) indirizzo else nome))
                            // The picker preselects the current ringtone, or nothing when none has
                            // been chosen.
                            putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, if (suoneriaUri.isNotEmpty()) Uri.parse(suoneriaUri) else null)
                        }
                        launcher.launch(intento)
                    }) { Text("Scegli") }
                    // If the ringtone name cannot be resolved, the label falls back to "Come
                    // generale".
                    Text(if (suoneriaUri.isEmpty()) "Come generale" else nomesuoneriafnz(context, suoneriaUri) ?: "Come generale", Modifier.padding(start = 4.dp), color = glocoloretesto)
                }
                Text("Colore account", Modifier.padding(top = 10.dp, bottom = 4.dp), color = glocoloretesto)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // One swatch per palette colour; tapping it stores that colour as an ARGB int.
                    for (colorepalette in glopalettecoloriaccount) {
                        val valore = colorepalette.toArgb()
                        // Colours are compared as ARGB ints, and the selected swatch gets a
                        // thicker border in the text colour.
                        Box(modifier = Modifier.padding(end = 6.dp).size(32.dp).clip(RoundedCornerShape(gloraggio / 2)).background(colorepalette).border(width = if (valore == colore) 3.dp else 1.dp, color = if (valore == colore) glocoloretesto else glocoloreseparatore, shape = RoundedCornerShape(gloraggio / 2)).clickable { colore = valore })
                    }
                }
                // The account's own id is excluded from the similarity check. A new account passes
                // 0.
                val similare = contosimilecolorefnz(colore, accounts.value, account?.id ?: 0L)
                // Only a warning: a similar colour does not block saving.
                if (similare != null) Text("Colore simile a " + similare.nome + ": scegline un altro?", Modifier.padding(top = 4.dp), color = glocoloreavviso)
                // Folders are loaded only for an account being edited, so this section never
                // appears during creation.
                if (isModifica && cartelle.value.isNotEmpty()) {
                    Text("Cartelle da sincronizzare", Modifier.padding(top = 10.dp, bottom = 4.dp), color = glocoloretesto)
                    // The switch writes to storage immediately, not when the form is saved, so the
                    // change sticks even after "Annulla".
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Switch(checked = sincronizzaTutte, onCheckedChange = remember(account) { { accesa -> sincronizzaTutte = accesa; impostasincronizzatuttecartellefnz(archiviofnz(), account!!.id, sincronizzaTutte) } }); Text("Sincronizza tutte le cartelle", Modifier.padding(start = 8.dp), color = glocoloretesto) }
                    // Each checkbox is stored immediately as well. The map is updated too, so the
                    // UI reflects the change without reloading.
                    if (!sincronizzaTutte) for (cartella in cartelle.value) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = sincronizzapercartella[cartella.id] ?: true, onCheckedChange = { accesa -> sincronizzapercartella[cartella.id] = accesa; impostasincronizzacartellafnz(archiviofnz(), cartella.id, accesa) }); Text(cartella.nomevisibile, Modifier.padding(start = 4.dp), color = glocoloretesto) }
                }
                // Also shows the progress and errors that the exchange and the save write into
                // statoMessaggio.
                if (messaggio.isNotEmpty()) Text(messaggio)
                // Checks run in order: required fields first, then ports, then the background
                // save. A port typed as 99999, or left empty and so parsed as 0, fails the
                // 1..65535 range. With OAuth no password is required. When editing with an empty
                // field, the stored encrypted password is decrypted and reused. The account is
                // built from trimmed values, with the security indexes turned back into SSL or
                // STARTTLS.
                TextButton(enabled = !inLavoro, onClick = {
                    val imapPortaNum = imapPorta.toIntOrNull() ?: 0
                    val smtpPortaNum = smtpPorta.toIntOrNull() ?: 0
                    val porteValide = imapPortaNum in 1..65535 && smtpPortaNum in 1..65535
                    // In modifica, con il campo password vuoto si usa la password salvata nell'account.
                    val passwordEffettiva = if (password.isEmpty() && account != null && !usaOauthMs) decifrafnz(account.passwordcifrata) else password
                    if (imapHost.isBlank() || smtpHost.isBlank() || utente.isBlank() || (!usaOauthMs && passwordEffettiva.isEmpty())) messaggio = if (usaOauthMs) "Compila server e utente." else "Compila server, utente e password per app."
                    else if (!porteValide) messaggio = "Porta non valida: valore atteso da 1 a 65535."
                    else {
                        // The busy flag disables this button until the verification turns it off
                        // through its state.
                        inLavoro = true; messaggio = "Verifica 1 di 2: server posta in arrivo..."
                        // Id 0 marks a new account. The password field is left empty here because
                        // the plain password is passed separately to completaSalvataggioAccount.
                        // limiteallegati is carried over from the edited account, or 0 for a new
                        // one.
                        val nuovoAccount = Account(account?.id ?: 0L, nome.trim(), indirizzo.trim(), imapHost.trim(), imapPortaNum, if (imapSicurezza == 0) "SSL" else "STARTTLS", smtpHost.trim(), smtpPortaNum, if (smtpSicurezza == 0) "SSL" else "STARTTLS", utente.trim(), "", firma, notifiche, account?.limiteallegati ?: 0L, salvaInviata, suoneriaUri, colore, sincronizzaTutte, tipoaccesso = if (usaOauthMs) "oauth2microsoft" else "password", tokenaccessocifrato = tokenAccessoCifrato, tokenrefreshcifrato = tokenRefreshCifrato, tokenscadenza = tokenScadenza)
                        // Verification runs in the screen's scope. It reports progress and errors
                        // through messaggio and calls alfine when it is done.
                        scope.launch { completaSalvataggioAccount(nuovoAccount, passwordEffettiva, context, alfine, statoUsaOauthMs, statoMessaggio, statoInLavoro) }
                    }
                }) { Text("Verifica e salva") }
            }
        }
    }
}
