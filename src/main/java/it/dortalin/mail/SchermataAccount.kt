package it.dortalin.mail

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Schermata ACCOUNT: elenco dei conti; si tocca un conto per modificarlo, Aggiungi per
// crearne uno nuovo, Elimina (con conferma) per toglierlo insieme alle sue mail salvate.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun schermataaccountfnz(onIndietro: () -> Unit, onModificaAccount: (Account?) -> Unit) {
    val context = LocalContext.current
    // Riletto a ogni gloaggiornamento, quindi anche dopo un'eliminazione.
    val conti = remember(gloaggiornamento) { elencacontifnz(archiviofnz()) }
    var contoDaEliminare by remember { mutableStateOf<Account?>(null) }
    Scaffold(topBar = { TopAppBar(title = ContenutiAccount.titleLambda, navigationIcon = { TextButton(onClick = onIndietro, content = ContenutiAccount.backButtonLambda) }, actions = { TextButton(onClick = { onModificaAccount(null) }, content = ContenutiAccount.addButtonLambda) }) }) { margini ->
        Column(modifier = Modifier.padding(margini).fillMaxSize().padding(12.dp)) {
            if (conti.isEmpty()) Text("Nessun account: tocca Aggiungi e scrivi il tuo indirizzo.", Modifier.padding(top = 16.dp), color = glocoloretesto, fontSize = 14.sp)
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(conti, key = { it.id }) { conto ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f).clickable { onModificaAccount(conto) }.padding(vertical = 6.dp)) {
                            Text(conto.nome, color = glocoloreaccento, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(conto.indirizzo, color = glocoloretesto, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        TextButton(onClick = { contoDaEliminare = conto }, content = ContenutiAccount.deleteButtonLambda)
                    }
                }
            }
        }
    }
    val contoElimina = contoDaEliminare
    if (contoElimina != null) {
        dialogoconfermafnz("Elimina account", "Eliminare " + contoElimina.nome + " (" + contoElimina.indirizzo + ") e le sue mail salvate sul telefono? Sul server non cambia nulla.", "Elimina", "Annulla", {
            eliminacontofnz(archiviofnz(), contoElimina.id)
            contoDaEliminare = null
            // Il servizio notifiche smette di sorvegliare il conto; le altre schermate si rileggono.
            ricaricaservizionotifichefnz(context)
            gloaggiornamento++
        }, { contoDaEliminare = null }, distruttivo = true)
    }
}

// Testo in stile intestazione, per i pulsanti della barra in alto.
@Composable
fun testointestazionefnz(testo: String) {
    Text(testo, color = glocoloreaccento, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

// Titolo leggibile di una suoneria; null se non si riesce a leggerlo.
fun nomesuoneriafnz(ctx: Context, uri: String): String? =
    try { RingtoneManager.getRingtone(ctx, Uri.parse(uri))?.getTitle(ctx) } catch (e: Exception) { null }

/*
Parametri predefiniti dei provider noti (gli stessi di chiaveproviderfnz), riconosciuti dal
dominio dell'indirizzo, con le istruzioni per la password per app. null se il dominio non e' noto:
il modulo chiede allora i server.
*/
fun riconosciproviderfnz(indirizzo: String): ParametriProvider? {
    return when (indirizzo.trim().substringAfterLast('@').lowercase()) {
        "gmail.com", "googlemail.com" -> ParametriProvider("Gmail", "imap.gmail.com", 993, "SSL", "smtp.gmail.com", 465, "SSL", false,
            "Gmail: attiva la verifica in due passaggi nell'account Google, poi in Sicurezza > Password per le app crea una password per app e scrivila qui. Gmail salva da solo le mail inviate.")
        "outlook.com", "outlook.it", "hotmail.com", "hotmail.it", "live.com", "live.it", "msn.com" -> ParametriProvider("Hotmail / Outlook", "outlook.office365.com", 993, "SSL", "smtp.office365.com", 587, "STARTTLS", false,
            "Hotmail / Outlook: tocca Accedi con Microsoft e autorizza l'app; non serve la password per app. Outlook salva da solo le mail inviate.")
        "libero.it", "inwind.it", "iol.it", "blu.it" -> ParametriProvider("Libero", "imapmail.libero.it", 993, "SSL", "smtp.libero.it", 465, "SSL", true,
            "Libero: nelle impostazioni di sicurezza di Libero Mail crea una password per app e scrivila qui.")
        else -> null
    }
}
