/*
 * Announces this app's presence to the package it.dortalin.gestoreapp by broadcasting registration
 * requests on an increasing delay schedule, run on a dedicated handler thread. The attempts stop
 * once that package broadcasts a registration confirmation. All state lives in this singleton:
 * avviafnz starts the receiver and the attempts, and fermafnz sends a voluntary-close notice and
 * tears everything down so a later start begins afresh. Between the two calls, presence queries
 * are answered only while the last heartbeat is recent enough.
 */
package it.dortalin.mail

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread

object SegnaleRiapertura {

    private const val pacchettogestoreapp = "it.dortalin.gestoreapp"
    private const val classeservizio = "it.dortalin.mail.ServizioNotifiche"
    private const val categoria = "servizio_sempre_gui_no"

    private const val extraancheschermospento = "anche_schermo_spento"

    private const val azioneregistra = "it.dortalin.AZIONE_PRESENZA_ATTIVA"
    private const val azionecisei = "it.dortalin.AZIONE_CI_SEI"
    private const val azionecisono = "it.dortalin.AZIONE_CI_SONO"
    private const val azioneregistrato = "it.dortalin.AZIONE_REGISTRATO"
    private const val azionechiusuravolontaria = "it.dortalin.AZIONE_CHIUSURA_VOLONTARIA"
    private const val extrapackage = "package"


// Ritardi dei tentativi di registrazione; la conferma di registrazione
// annulla quelli rimasti.
    private val schedulatentativims: LongArray = longArrayOf(0L, 5000L, 10000L, 20000L, 40000L, 60000L, 80000L, 120000L)

    private var registrato = false
    /**
     * This is true from start until confirmation or an exhausted schedule, and it blocks a second
     * concurrent start.
     */
    private var tentativoincorso = false
    private var indicetentativo = 0
    private var contestoapp: Context? = null
    private var ricevitore: BroadcastReceiver? = null
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    fun avviafnz(contesto: Context) {

        if (registrato || tentativoincorso) {
            return
        }

        tentativoincorso = true

        contestoapp = contesto.applicationContext

        if (thread == null) {
            val t = HandlerThread("segnaleRiaperturaMail")
            t.start()
            thread = t
            handler = Handler(t.looper)
        }

        // The receiver is registered before the first zero-delay attempt is posted, so a quick
        // confirmation cannot arrive unheard.
        registraorecchiofnz(contestoapp!!)
        // The index is reset so that a start after an exhausted schedule begins again from the
        // zero delay.
        indicetentativo = 0
        pianificatentativofnz()
    }

    fun fermafnz(contesto: Context) {

        // The close notice goes out only if a registration was confirmed or still being attempted.
        if (registrato || tentativoincorso) {
            try {
                val intent = Intent(azionechiusuravolontaria)
                intent.setPackage(pacchettogestoreapp)
                intent.putExtra(extrapackage, contesto.applicationContext.packageName)
                contesto.applicationContext.sendBroadcast(intent)
            } catch (_: Exception) {
                // broadcast impossibile: la fermata prosegue comunque
            }
        }

        // Pending attempts are removed before the thread quits, so none of them runs after
        // stopping.
        handler?.removeCallbacksAndMessages(null)

        ricevitore?.let {
            try { contestoapp?.unregisterReceiver(it) } catch (_: Exception) {}
        }
        ricevitore = null

        thread?.quitSafely()
        thread = null
        handler = null

        // Clearing both flags is what lets a later avviafnz run again instead of returning early.
        registrato = false
        tentativoincorso = false
    }

    private fun registraorecchiofnz(ctx: Context) {
        if (ricevitore != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(contestoricevuto: Context, intentoricevuto: Intent) {
                when (intentoricevuto.action) {
                    azionecisei -> rispondiciseifnz(contestoricevuto.applicationContext)
                    azioneregistrato -> {
                        registrato = true
                        tentativoincorso = false
                        // The confirmation cancels the remaining scheduled attempts. It runs on
                        // the handler thread, because that handler was passed to registerReceiver.
                        handler?.removeCallbacksAndMessages(null)

                        annullasorveglianzaserviziofnz(contestoricevuto.applicationContext)

                    }
                }
            }
        }
        ricevitore = r
        val filtro = IntentFilter().apply {
            addAction(azionecisei)
            addAction(azioneregistrato)
        }
        // On API 33 and later the flag argument is used, and RECEIVER_EXPORTED lets broadcasts
        // sent by another package reach this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.registerReceiver(r, filtro, null, handler, Context.RECEIVER_EXPORTED)
        } else {
            ctx.registerReceiver(r, filtro, null, handler)
        }
    }

    private fun pianificatentativofnz() {
        // With no handler, as after fermafnz, nothing is scheduled.
        val h = handler ?: return
        if (registrato) {
            return
        }
        // When all eight delays are used without confirmation, attempting ends and avviafnz may
        // start a new round.
        if (indicetentativo >= schedulatentativims.size) {
            tentativoincorso = false
            return
        }
        val ritardo = schedulatentativims[indicetentativo]
        h.postDelayed({
            // The check is repeated because a confirmation may arrive between posting this attempt
            // and running it.
            if (registrato) return@postDelayed
            inviaregistrazionefnz()
            indicetentativo++
            pianificatentativofnz()
        }, ritardo)
    }

    private fun inviaregistrazionefnz() {
        val ctx = contestoapp ?: return
        try {
            val intent = Intent(azioneregistra)
            intent.setPackage(pacchettogestoreapp)
            intent.putExtra(extrapackage, ctx.packageName)
            intent.putExtra("categoria", categoria)
            intent.putExtra("classe_servizio", classeservizio)

            // intervallo di sorveglianza in millisecondi
            intent.putExtra("intervallo", glointervallosorveglianzaminuti * 60L * 1000L)
            intent.putExtra(extraancheschermospento, true)

            ctx.sendBroadcast(intent)
        } catch (_: Exception) {
            // broadcast impossibile: si ignora
        }
    }

    internal fun rispondiciseifnz(ctx: Context) {
        val ultimo = ultimobattitofnz(ctx)
        val etàms = System.currentTimeMillis() - ultimo
        // For example, a threshold of 10 minutes allows 600000 ms, so a heartbeat 11 minutes old
        // (660000 ms) gets no reply.
        if (etàms > glosogliabattitofermominuti * 60L * 1000L) {
// ultimo battito troppo vecchio: non si risponde
            return
        }
        try {
            val intent = Intent(azionecisono)
            intent.setPackage(pacchettogestoreapp)
            intent.putExtra(extrapackage, ctx.packageName)
            ctx.sendBroadcast(intent)
        } catch (_: Exception) {
            // broadcast impossibile: si ignora
        }
    }
}
