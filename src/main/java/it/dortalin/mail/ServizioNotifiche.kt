package it.dortalin.mail

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import jakarta.mail.Folder
import jakarta.mail.Store

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first

import org.eclipse.angus.mail.imap.IMAPFolder

/**
 * Servizio in primo piano che tiene una connessione IMAP IDLE per ciascun
 * account con notifiche attive, con la barra persistente "Notifiche
 * istantanee attive". Ogni account ha il suo canale di notifica.
 * Avvia la sentinella di riapertura e scrive un battito periodico.
 */
class ServizioNotifiche : Service() {

    /**
     * SupervisorJob keeps one account's failing coroutine from cancelling the other accounts or
     * the heartbeat.
     */
    var ambitoservizio = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var lavori = HashMap<Long, Job>()
    // Account loops on the IO pool add and remove their stores while a reload or onDestroy closes
    // them, so the map is a concurrent one.
    var connessioni = ConcurrentHashMap<Long, Store>()

    override fun onCreate() {
        super.onCreate()
        // The application context and settings are loaded only once per process, including when
        // the system restarts the service alone.
        if (gloappcontext == null) {
            gloappcontext = applicationContext
            caricaimpostazionifnz(applicationContext)
            leggiversionefnz(applicationContext)
        }
    }

    override fun onStartCommand(intento: Intent?, flags: Int, idavvio: Int): Int {
        // The service goes to the foreground first, before any slower work starts.
        avviaprimopianofnz()
        registraretefnz()
        avviabattitofnz()
        pianificasorveglianzaserviziofnz(applicationContext)
        SegnaleRiapertura.avviafnz(applicationContext)
        // Launched last: with no enabled account it cancels the watchdog and the signal set up above.
        ambitoservizio.launch { ricaricaconnessionifnz() }
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, and it is not read.
        return START_STICKY
    }

    /**
     * The buffer of one lets tryEmit succeed from the network callback without suspending. A
     * single emission wakes every account that is waiting in its pause.
     */
    var risveglio = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    var richiamorete: ConnectivityManager.NetworkCallback? = null
    var lavorobattito: Job? = null

    /** Registra il battito con l'orario corrente e lo ripete
     *  ogni intervallo, finché il servizio vive. */
    private fun avviabattitofnz() {
        scriviultimobattitofnz(applicationContext)
        // Repeated start commands refresh the heartbeat but never start a second loop.
        if (lavorobattito?.isActive == true) return
        lavorobattito = ambitoservizio.launch {
            while (isActive) {
                // Minutes are converted to milliseconds, so 15 gives 900000.
                delay(glointervallobattitominuti.toLong() * 60_000L)
                scriviultimobattitofnz(applicationContext)
            }
        }
    }

    /** Quando torna un segnale di rete, sveglia le connessioni sospese
     *  sotto backoff: il ripristino è immediato, non a fine pausa. */
    private fun registraretefnz() {
        // This guard prevents registering the callback again on every start command.
        if (richiamorete != null) return
        val gestore = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val richiamo = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(rete: Network) { risveglio.tryEmit(Unit) }
        }
        richiamorete = richiamo
        try { gestore.registerDefaultNetworkCallback(richiamo) } catch (e: Exception) {}
    }

    private fun avviaprimopianofnz() {
        val gestorenotifiche = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val canale = NotificationChannel(gloidcanaleservizio, "Connessione alle caselle",
            NotificationManager.IMPORTANCE_MIN)
        gestorenotifiche.createNotificationChannel(canale)
        val intento = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notifica = NotificationCompat.Builder(this, gloidcanaleservizio)
            .setSmallIcon(R.drawable.icona)
            .setContentTitle("DortaLinMail")
            .setContentText("Notifiche istantanee attive")
            .setContentIntent(intento)
            .setOngoing(true)
            .build()
        val tipoServizio = if (Build.VERSION.SDK_INT >= 34)
            // Before API 34 no foreground type is passed.
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        ServiceCompat.startForeground(this, gloidprimopiano, notifica, tipoServizio)
    }

    @Synchronized
    private fun ricaricaconnessionifnz() {
        // Reloading closes the previous jobs and stores, so repeated starts never leave two IDLE
        // connections for one account. Reloads launched by close start commands run one at a time.
        lavori.values.forEach { it.cancel() }
        lavori.clear()
        connessioni.values.forEach { try { it.close() } catch (e: Exception) {} }
        connessioni.clear()
        val iscritti = elencacontifnz(archiviofnz()).filter { it.notifiche != 0 }
        // With no enabled account, the watchdog and the reopen signal are stopped so the service
        // is not brought back.
        if (iscritti.isEmpty()) {  // nessun account abilitato
            annullasorveglianzaserviziofnz(applicationContext)
            SegnaleRiapertura.fermafnz(applicationContext)
            stopSelf()
            return
        }
        for (account in iscritti) {
            creacanalifnz(this, account)
            lavori[account.id] = ambitoservizio.launch { ciclocontofnz(account.id) }
        }
    }

    private suspend fun ciclocontofnz(contoid: Long) {
        var attesa = 5_000L
        while (ambitoservizio.isActive) {
            // The account is reread on every round, so a deleted or disabled account ends its
            // loop.
            val account = contoperidfnz(archiviofnz(), contoid) ?: return
            if (account.notifiche == 0) return
            var store: Store? = null
            var cartella: IMAPFolder? = null
            var lavoronoop: Job? = null
            // The NOOP job is cancelled before the folder and store close, so it never writes to a
            // closed connection.
            val chiudi = {
                lavoronoop?.cancel()
                try { cartella?.close(false) } catch (e: Exception) {}
                try { store?.close() } catch (e: Exception) {}
                // Only this loop's own store is removed, not one that a newer loop has put.
                store?.let { connessioni.remove(contoid, it) }
            }
            try {
                val password = passwordcontofnz(account)
                store = connettiimapfnz(account, password, true)
                connessioni[contoid] = store
                cartella = store.getFolder("INBOX") as IMAPFolder
                cartella.open(Folder.READ_ONLY)
                // On first use the local INBOX record may not exist yet. The folder list is
                // refreshed once and the lookup is retried.
                val inbox = cartellapertipofnz(archiviofnz(), account.id, "INBOX")
                    ?: run {
                        aggiornacartellefnz(account, store)
                        cartellapertipofnz(archiviofnz(), account.id, "INBOX")
                    }
                    ?: throw IllegalStateException("Cartella INBOX non trovata")
                elaboranuovifnz(account, inbox, cartella)
                // The backoff resets only after the connection opens and the first sync succeeds.
                attesa = 5_000L  // tornato vivo: riparti dal ritmo veloce
                // NOOP periodico in parallelo all'IDLE per tenere viva la connessione.
                val cartellaidle = cartella
                lavoronoop = ambitoservizio.launch {
                    while (isActive) {
                        delay(glorinnovoidleminuti.toLong() * 60_000L)
                        try { cartellaidle.doCommand { p -> p.simpleCommand("NOOP", null); null } }
                        catch (e: Exception) {}
                    }
                }
                // When the connection drops, idle() returns. This check then leaves the loop to
                // reconnect.
                while (ambitoservizio.isActive && store.isConnected) {
                    cartella.idle(true)  // resta in attesa di nuova posta
                    elaboranuovifnz(account, inbox, cartella)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends instead of being logged and
                // retried.
                throw e  // uscita pulita del servizio, non fallimento
            } catch (e: Exception) {
                // Errore di connessione: si registra e si riprova dopo la pausa.
                registralogfnz("ciclocontofnz", "account $contoid", "errore", e.javaClass.simpleName)
            } finally {
                chiudi()
            }
            // Pausa con backoff esponenziale, interrotta subito se torna la rete.
            withTimeoutOrNull(attesa) { risveglio.first() }
            // The pause doubles each round: 5 s, 10 s, 20 s, and so on, capped at
            // gloattesaretemassima.
            attesa = kotlin.math.min(attesa * 2, gloattesaretemassima)
        }
    }

    /** Aggiorna i messaggi di una cartella già scelta e aperta. */
    private fun elaboranuovifnz(conto: Account, cartella: Cartella, cartellaImap: IMAPFolder) {
        val sync = sincronizzacartellaapertafnz(conto, cartella, cartellaImap, false)
        if (sync.nuovi.isEmpty()) return
        gloaggiornamento++
        if (!sync.primasync) {
            // The first sync raises no notifications, and later syncs notify only the last five
            // new messages.
            for (m in sync.nuovi.takeLast(5)) {
                notificanuovomessaggiofnz(this, conto, m)
            }
        }
        // Scarica in sottofondo i corpi dei nuovi messaggi, se richiesto.
        ambitoservizio.launch {
            if (!glocorpoautomatico) return@launch
            gloavanzamentoscarico = AvanzamentoScarico(true, conto.id, cartella.nomevisibile, "corpi", 0, sync.nuovi.size)
            var fatti = 0
            // A failed body download does not stop the others, and it still counts toward
            // progress.
            for (m in sync.nuovi) { try { scaricacorpofnz(m) } catch (e: Exception) {}
                fatti++
                gloavanzamentoscarico = AvanzamentoScarico(true, conto.id, cartella.nomevisibile, "corpi", fatti, sync.nuovi.size) }
            gloavanzamentoscarico = AvanzamentoScarico(false, conto.id, cartella.nomevisibile, "corpi", fatti, sync.nuovi.size)
            gloaggiornamento++
        }
    }

    override fun onDestroy() {
        try {
            val gestore = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            richiamorete?.let { gestore.unregisterNetworkCallback(it) }
        } catch (e: Exception) {}
        connessioni.values.forEach { try { it.close() } catch (e: Exception) {} }
        connessioni.clear()
        // Cancelling the scope ends every account loop, NOOP job and heartbeat.
        ambitoservizio.cancel()
        super.onDestroy()
    }

    override fun onBind(intento: Intent?): IBinder? = null
}
