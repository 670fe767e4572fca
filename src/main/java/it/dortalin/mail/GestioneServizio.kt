/*
 * Decides whether the notification service should run, starts or stops it, and keeps it alive with
 * a repeating inexact alarm aimed at RiavvioReceiver and a heartbeat time kept in its own
 * preferences file. ricaricaservizionotifichefnz is the path taken after account settings change.
 * controllaservizioattivofnz is the watchdog path, and it restarts the service only when the last
 * heartbeat is older than the threshold. Before each new-mail alert the account's notification
 * channel is rebuilt, and the alert opens MainActivity with the message id through gloazioneapri
 * and gloextramessaggio.
 */
package it.dortalin.mail

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

// Servizio delle notifiche: avvio, sorveglianza, battito, canali e avvisi.

// Azione ed extra dell'intento che apre una mail toccando il suo avviso.
var gloazioneapri = "it.dortalin.mail.APRI_MESSAGGIO"
var gloextramessaggio = "messaggioid"
// Canale e numero della barra fissa del servizio.
var gloidcanaleservizio = "servizio"
var gloidprimopiano = 1
// Ogni quanti minuti il servizio scrive il suo battito.
var glointervallobattitominuti = 5
// Ogni quanti minuti un NOOP tiene viva la connessione in IDLE.
var glorinnovoidleminuti = 9
// Pausa massima tra due tentativi di riconnessione, in millisecondi.
var gloattesaretemassima = 5 * 60_000L
// Ogni quanti minuti la sorveglianza controlla che il servizio sia vivo.
var glointervallosorveglianzaminuti = 15
// Battito piu' vecchio di questi minuti: il servizio e' considerato fermo.
var glosogliabattitofermominuti = 15
// Contatore dei ritorni in primo piano: chi lo legge si aggiorna al ritorno nell'app.
var glocontatorerisume by mutableStateOf(0)

// Vero se almeno un account ha le notifiche attive.
private fun servizionecessariofnz(): Boolean = elencacontifnz(archiviofnz()).any { it.notifiche != 0 }

/*
Avvia (o riavvia) il servizio se almeno un account ha le notifiche attive, altrimenti lo ferma con la sua sorveglianza.
*/
fun ricaricaservizionotifichefnz(ctx: Context) {
    val app = ctx.applicationContext
    // The account list is read again on every call. When no account has notifiche != 0, the
    // service, its watchdog alarm and SegnaleRiapertura are stopped, in that order.
    if (servizionecessariofnz()) {
        avviaserviziofnz(app)
    } else {
        app.stopService(Intent(app, ServizioNotifiche::class.java))
        annullasorveglianzaserviziofnz(app)
        SegnaleRiapertura.fermafnz(app)
    }
}

private fun avviaserviziofnz(ctx: Context) {
    try {
        // ContextCompat uses startForegroundService on Android 8 and later and plain startService
        // before that.
        ContextCompat.startForegroundService(ctx, Intent(ctx, ServizioNotifiche::class.java))
    } catch (e: Exception) {
        // Avvio in primo piano negato da Android (per esempio da sfondo): ci riprova la sorveglianza.
        registralogfnz("avviaserviziofnz", "avvio servizio", "errore", e.javaClass.simpleName)
    }
}

// Dopo l'accensione o un giro di sorveglianza: riavvia il servizio se dovrebbe girare e il battito e' fermo.
fun controllaservizioattivofnz(ctx: Context) {
    if (!servizionecessariofnz()) return
    // A heartbeat that was never written reads as 0, so the age equals the current epoch time.
    // That is far above the threshold of 15 · 60 · 1000 = 900,000 ms, so the first check starts
    // the service.
    val etàms = System.currentTimeMillis() - ultimobattitofnz(ctx)
    if (etàms > glosogliabattitofermominuti * 60L * 1000L) avviaserviziofnz(ctx)
}

/**
 * The fixed request code 0 and the same Intent make scheduling and cancelling refer to one
 * PendingIntent. FLAG_IMMUTABLE is always added to the caller's flag.
 */
private fun intentosorveglianzafnz(ctx: Context, flag: Int): PendingIntent? =
    PendingIntent.getBroadcast(ctx, 0, Intent(ctx, RiavvioReceiver::class.java), flag or PendingIntent.FLAG_IMMUTABLE)

// Allarme ripetuto (non esatto) verso RiavvioReceiver.
fun pianificasorveglianzaserviziofnz(ctx: Context) {
    val allarmi = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // 15 minutes gives 900,000 ms. Elapsed realtime with WAKEUP ignores wall-clock changes and
    // wakes the device, and the first run comes one interval from now.
    val intervallo = glointervallosorveglianzaminuti * 60L * 1000L
    // With FLAG_UPDATE_CURRENT, calling this again reuses the same PendingIntent, so AlarmManager
    // replaces the earlier alarm instead of adding a second one.
    val pi = intentosorveglianzafnz(ctx, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
    allarmi.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervallo, intervallo, pi)
}

fun annullasorveglianzaserviziofnz(ctx: Context) {
    // FLAG_NO_CREATE returns null when no watchdog was ever scheduled, so nothing is created just
    // to be cancelled.
    val pi = intentosorveglianzafnz(ctx, PendingIntent.FLAG_NO_CREATE) ?: return
    (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi)
    // Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup finds nothing.
    pi.cancel()
}

// Il battito sta in un file a parte, fuori dalla copia delle impostazioni.
fun scriviultimobattitofnz(ctx: Context) {
    // apply() writes in the background. The key lives in the separate "servizio" preferences file.
    ctx.getSharedPreferences("servizio", Context.MODE_PRIVATE).edit()
        .putLong("ultimobattito", System.currentTimeMillis()).apply()
}

fun ultimobattitofnz(ctx: Context): Long =
    ctx.getSharedPreferences("servizio", Context.MODE_PRIVATE).getLong("ultimobattito", 0L)

/*
Canale di notifica dell'account: suoneria propria, altrimenti generale, altrimenti quella del telefono; silenzioso con notifiche 2, nessun canale con 0.
Android non cambia il suono di un canale gia' creato, quindi l'id contiene scelta e suoneria e i canali vecchi dell'account vengono tolti. Ritorna l'id.
*/
fun creacanalifnz(ctx: Context, account: Account): String {
    val gestore = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // An empty account ringtone falls back to the general one. If both are empty, the channel
    // later uses the phone's default sound.
    val suoneria = account.suoneriauri.ifEmpty { glosuoneriagenerale }
    // The trailing underscore keeps account 1's prefix "conto_1_" from matching channels of
    // account 12, which start with "conto_12_".
    val prefisso = "conto_${account.id}_"
    // For example, account 3 with notifiche 1 gets "conto_3_1_" followed by the ringtone hash.
    // Changing either value yields a new id, and so a new channel.
    val id = prefisso + account.notifiche + "_" + suoneria.hashCode()
    for (c in gestore.notificationChannels) {
        // Every older channel of this account is deleted, and all of them are deleted when
        // notifiche is 0. In that case the returned id names no channel.
        if (c.id.startsWith(prefisso) && (c.id != id || account.notifiche == 0)) gestore.deleteNotificationChannel(c.id)
    }
    if (account.notifiche == 0) return id
    val consuono = account.notifiche == 1
    // Only notifiche 1 gets default importance with sound. Any other nonzero value gets low
    // importance.
    val canale = NotificationChannel(id, account.nome.ifBlank { account.indirizzo },
        if (consuono) NotificationManager.IMPORTANCE_DEFAULT else NotificationManager.IMPORTANCE_LOW)
    if (consuono) {
        val uri = if (suoneria.isEmpty()) Settings.System.DEFAULT_NOTIFICATION_URI else Uri.parse(suoneria)
        canale.setSound(uri, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
    } else {
        canale.setSound(null, null)
    }
    // Creating a channel whose id already exists keeps the settings Android has stored for it.
    // That is why this can run before every alert.
    gestore.createNotificationChannel(canale)
    return id
}

// Avviso di una mail nuova: toccandolo si apre quella mail.
fun notificanuovomessaggiofnz(ctx: Context, account: Account, messaggio: Messaggio) {
    if (account.notifiche == 0) return
    // The channel is rebuilt for each alert, so a change of ringtone or mode applies from the next
    // mail.
    val canale = creacanalifnz(ctx, account)
    // numero is both the PendingIntent request code and the notification id. For ids below
    // Int.MAX_VALUE it equals the id, so message 42 uses 42 for both.
    val numero = (messaggio.id % Int.MAX_VALUE).toInt()
    val intento = Intent(ctx, MainActivity::class.java).setAction(gloazioneapri)
        .putExtra(gloextramessaggio, messaggio.id)
    // Intents that differ only in extras count as equal. The per-message request code keeps
    // FLAG_UPDATE_CURRENT from overwriting another alert's message id.
    val pi = PendingIntent.getActivity(ctx, numero, intento,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val notifica = NotificationCompat.Builder(ctx, canale)
        .setSmallIcon(R.drawable.icona)
        .setContentTitle(nomedaindirizzofnz(messaggio.mittente).ifEmpty { soloindirizzofnz(messaggio.mittente) })
        .setContentText(messaggio.oggetto)
        .setSubText(account.nome.ifBlank { account.indirizzo })
        .setWhen(messaggio.dataora)
        .setContentIntent(pi)
        .setAutoCancel(true)
        .build()
    try {
        // Notifying again with the same numero replaces the earlier alert for that message.
        NotificationManagerCompat.from(ctx).notify(numero, notifica)
    } catch (e: SecurityException) {
        // Permesso delle notifiche negato.
        registralogfnz("notificanuovomessaggiofnz", "avviso", "errore", e.javaClass.simpleName)
    }
}
