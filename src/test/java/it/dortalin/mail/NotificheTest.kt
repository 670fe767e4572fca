/*
 * Exercises the notification service under Robolectric against the test mail server. Tests turn
 * notifications on or off per account and start or reload the service. They then check the
 * notifications, channels, alarms and broadcasts that Robolectric's shadows record. The service is
 * built with Robolectric.buildService and driven by explicit startCommand calls, so each restart
 * is under the test's control. ricaricaservizionotifichefnz is the app-side call that starts or
 * stops the service according to the stored account settings.
 */
package it.dortalin.mail

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Notifiche istantanee (issue #9): il servizio in IDLE su GreenMail avvisa delle mail nuove sul canale
// del conto, l'avviso apre la mail; si ferma senza notifiche; all'accensione riparte con la sorveglianza;
// l'app compagna riceve i suoi segnali.
@RunWith(RobolectricTestRunner::class)
class NotificheTest {
    /**
     * Only used once MainActivity is launched from the notification.
     */
    @get:Rule val regola = createEmptyComposeRule()
    lateinit var app: Application
    lateinit var server: ServerPostaProva

    @Before fun prepara() {
        app = preparaapptestfnz() as Application
        server = ServerPostaProva()
    }

    @After fun chiudi() = server.fermafnz()

    /**
     * Polls on the test thread every 100 ms for up to 20 seconds, failing with "attesa scaduta".
     */
    private fun attendifnz(condizione: () -> Boolean) {
        val fine = System.currentTimeMillis() + 20_000
        while (!condizione()) {
            assertTrue("attesa scaduta", System.currentTimeMillis() < fine)
            Thread.sleep(100)
        }
    }

    @Test fun mailnuovaavvisatasulcanaledelcontoeapertaalloccopoiservizioferma() {
        val conto = server.contofnz("anna@localhost", notifiche = 1)
        // Delivered before the service runs, so the first sync takes it in without an alert; only
        // the later mail may raise one.
        server.consegnafnz("bruno@localhost", "anna@localhost", "Vecchia", "gia' nella casella")
        ricaricaservizionotifichefnz(app)
        // Robolectric records the start request but does not run the service, hence the separate
        // buildService below.
        assertEquals(ServizioNotifiche::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val servizio = Robolectric.buildService(ServizioNotifiche::class.java, Intent(app, ServizioNotifiche::class.java))
            .create().startCommand(0, 1)
        // Prima sincronizzazione fatta (senza avvisi), poi il servizio resta in IDLE.
        attendifnz { (cartellapertipofnz(archiviofnz(), conto.id, "INBOX")?.ultimouid ?: 0L) > 0L }
        Thread.sleep(1_000)
        server.consegnafnz("carla@localhost", "anna@localhost", "Nuova", "arrivata adesso")
        val notifiche = app.getSystemService(NotificationManager::class.java)!!
        val gestore = shadowOf(notifiche)
        // Per-account channel ids begin with conto_<id>_, so this waits for an alert on this
        // account's channel.
        attendifnz { gestore.allNotifications.any { it.channelId.startsWith("conto_${conto.id}_") } }
        // single leaves out the service's own channel and requires exactly one mail alert, so
        // Vecchia raised none.
        val avviso = gestore.allNotifications.single { it.channelId != gloidcanaleservizio }
        // "android.text" is the notification's text extra, which carries the subject.
        assertEquals("Nuova", avviso.extras.getString("android.text"))
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifiche.getNotificationChannel(avviso.channelId).importance)
        val apri = shadowOf(avviso.contentIntent).savedIntent
        // Notifiche spente per ogni conto: il servizio si ferma da se' e la sorveglianza e' tolta.
        conto.notifiche = 0
        salvacontofnz(archiviofnz(), conto)
        // A new start command makes the running service read the settings again.
        servizio.startCommand(0, 2)
        attendifnz { shadowOf(servizio.get()).isStoppedBySelf }
        ricaricaservizionotifichefnz(app)
        assertEquals(ServizioNotifiche::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // With no notifying account left, no alarm remains scheduled.
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
        servizio.destroy()
        // Toccato l'avviso, MainActivity apre quella mail.
        val scenario = ActivityScenario.launch<MainActivity>(apri)
        regola.waitForIdle()
        // The top of the navigation stack is the reader, opened on the message id carried by the
        // notification's intent.
        val lettura = glopila.last() as Schermata.Lettura
        assertEquals(apri.getLongExtra(gloextramessaggio, 0L), lettura.messaggioid)
        regola.onNodeWithText("NUOVA").assertExists()
        scenario.close()
        // Drains the main looper after closing, so pending work does not run into the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun accensioneavviaservizioepianificasorveglianza() {
        server.contofnz("anna@localhost", notifiche = 1)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The broadcast is only delivered once the main looper runs its queue.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ServizioNotifiche::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val allarme = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // A repeating alarm whose interval is glointervallosorveglianzaminuti converted to
        // milliseconds.
        assertEquals(glointervallosorveglianzaminuti * 60_000L, allarme.interval)
        // The alarm fires RiavvioReceiver.
        assertEquals(RiavvioReceiver::class.java.name, shadowOf(allarme.operation).savedIntent.component!!.className)
        // Battito fresco: la sorveglianza non lo riavvia.
        scriviultimobattitofnz(app)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // The earlier start was already taken off the queue, so null means this boot started
        // nothing.
        assertNull(shadowOf(app).nextStartedService)
    }

    // L'app compagna (it.dortalin.gestoreapp): il servizio avviato si annuncia; a "ci sei?" risponde
    // "ci sono" solo con il battito fresco.
    @Test fun servizioavvisalappcompagnaerispondesolocolbattitofresco() {
        val conto = server.contofnz("anna@localhost", notifiche = 1)
        val servizio = Robolectric.buildService(ServizioNotifiche::class.java).create().startCommand(0, 1)
        // Only broadcasts sent explicitly to the companion package with that action are counted.
        fun inviati(azione: String) = shadowOf(app).broadcastIntents.filter { it.action == azione && it.`package` == "it.dortalin.gestoreapp" }
        attendifnz { inviati("it.dortalin.AZIONE_PRESENZA_ATTIVA").isNotEmpty() }
        // The announcement carries this app's package name.
        assertEquals(app.packageName, inviati("it.dortalin.AZIONE_PRESENZA_ATTIVA").first().getStringExtra("package"))
        app.sendBroadcast(Intent("it.dortalin.AZIONE_CI_SEI"))
        attendifnz { inviati("it.dortalin.AZIONE_CI_SONO").size == 1 }
        // Battito di 20 minuti fa: il servizio e' dato per fermo e non risponde.
        app.getSharedPreferences("servizio", Context.MODE_PRIVATE).edit()
            .putLong("ultimobattito", System.currentTimeMillis() - 20 * 60_000L).commit()
        app.sendBroadcast(Intent("it.dortalin.AZIONE_CI_SEI"))
        Thread.sleep(1_000)
        // Still only the single earlier reply after the stale heartbeat.
        assertEquals(1, inviati("it.dortalin.AZIONE_CI_SONO").size)
        // Notifiche spente: il segnale si ferma con l'avviso di chiusura.
        conto.notifiche = 0
        salvacontofnz(archiviofnz(), conto)
        ricaricaservizionotifichefnz(app)
        // Reloading with notifications off sends exactly one voluntary-close broadcast.
        assertEquals(1, inviati("it.dortalin.AZIONE_CHIUSURA_VOLONTARIA").size)
        servizio.destroy()
    }
}
