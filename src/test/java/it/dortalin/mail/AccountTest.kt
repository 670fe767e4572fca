package it.dortalin.mail

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Schermata Account e modulo del conto: aggiunta con verifica dei server, modifica, eliminazione,
// accesso Microsoft e rinnovo del suo token. Il server di posta e' GreenMail su 127.0.0.1.
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val regola = createEmptyComposeRule()
    lateinit var server: ServerPostaProva

    @Before fun prepara() {
        preparaapptestfnz()
        server = ServerPostaProva()
    }

    @After fun chiudi() = server.fermafnz()

    private fun testo(t: String) = regola.onNodeWithText(t).performScrollTo()
    private fun campo(etichetta: String, valore: String) = testo(etichetta).performTextReplacement(valore)
    private fun esiste(t: String, parziale: Boolean = false) = regola.onAllNodes(hasText(t, substring = parziale)).fetchSemanticsNodes().isNotEmpty()

    // Il modulo con i server riempiti dal provider, poi puntati al server locale.
    private fun serverlocali() {
        campo("Server posta in arrivo", "localhost"); campo("Porta posta in arrivo", server.greenmail.imaps.port.toString())
        campo("Server posta in uscita", "localhost"); campo("Porta posta in uscita", server.greenmail.smtps.port.toString())
    }

    @Test fun aggiuntacontoriconosceproviderverificaesalva() {
        server.greenmail.setUser("carla@libero.it", "carla@libero.it", "giusta")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        regola.onNodeWithText("Account").performClick()
        regola.onNodeWithText("Nessun account", substring = true).assertExists()
        // Dominio sconosciuto: il modulo propone imap./smtp. del dominio e chiede di controllarli.
        regola.onNodeWithText("Aggiungi").performClick()
        campo("Indirizzo email", "carla@esempio.it")
        regola.onNodeWithText("Continua").performClick()
        regola.onNodeWithText("imap.esempio.it").assertExists()
        regola.onNodeWithText("Provider non riconosciuto", substring = true).assertExists()
        regola.onNodeWithText("Annulla").performClick()
        // Dominio noto: server di Libero.
        regola.onNodeWithText("Aggiungi").performClick()
        campo("Nome visibile", "Carla")
        campo("Indirizzo email", "carla@libero.it")
        regola.onNodeWithText("Continua").performClick()
        regola.onNodeWithText("imapmail.libero.it").assertExists()
        regola.onNodeWithText("smtp.libero.it").assertExists()
        serverlocali()
        // Password errata: errore tradotto, nulla salvato, il modulo resta aperto.
        campo("Password per app", "sbagliata")
        testo("Verifica e salva").performClick()
        regola.waitUntil(20_000) { esiste("Accesso rifiutato", true) }
        assertTrue(elencacontifnz(archiviofnz()).isEmpty())
        campo("Password per app", "giusta")
        testo("Verifica e salva").performClick()
        regola.waitUntil(20_000) { glopila.last() == Schermata.ElencoAccount }
        regola.onNodeWithText("Carla").assertExists()
        val conto = elencacontifnz(archiviofnz()).single()
        assertEquals("localhost", conto.imaphost)
        assertEquals("giusta", decifrafnz(conto.passwordcifrata))
        // La sincronizzazione dopo il salvataggio porta le cartelle del server.
        regola.waitUntil(20_000) { elencacartellefnz(archiviofnz(), conto.id).any { it.tipo == "INBOX" } && !glosincronizzazioneattiva }
        scenario.close()
    }

    @Test fun modificacontoconpasswordvuotatienequellasalvata() {
        server.contofnz("anna@localhost", "segreta")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        regola.onNodeWithText("Account").performClick()
        regola.onNodeWithText("anna").performClick()
        regola.onNodeWithText("Password per app (vuota = invariata)").assertExists()
        campo("Nome", "Anna Rossi")
        testo("Verifica e salva").performClick()
        regola.waitUntil(20_000) { glopila.last() == Schermata.ElencoAccount }
        regola.onNodeWithText("Anna Rossi").assertExists()
        val conto = elencacontifnz(archiviofnz()).single()
        assertEquals("Anna Rossi", conto.nome)
        assertEquals("segreta", decifrafnz(conto.passwordcifrata))
        scenario.close()
    }

    @Test fun eliminacontotoglieanchelecartelle() {
        val conto = server.contofnz("anna@localhost")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // La sincronizzazione d'avvio porta le cartelle.
        regola.waitUntil(20_000) { elencacartellefnz(archiviofnz(), conto.id).isNotEmpty() && !glosincronizzazioneattiva }
        regola.onNodeWithText("Account").performClick()
        regola.onNodeWithText("Elimina").performClick()
        regola.onNodeWithText("Eliminare anna", substring = true).assertExists()
        regola.onAllNodesWithText("Elimina").onLast().performClick()
        regola.onNodeWithText("Nessun account", substring = true).assertExists()
        assertTrue(elencacontifnz(archiviofnz()).isEmpty())
        assertTrue(elencacartellefnz(archiviofnz(), conto.id).isEmpty())
        scenario.close()
    }

    // Il token endpoint di Microsoft punta, per la durata del corpo, allo stand-in su 127.0.0.1.
    private fun conaccessomicrosoftfnz(corpo: (AccessoMicrosoftStandIn) -> Unit) {
        val accesso = AccessoMicrosoftStandIn()
        val urloriginale = glooauthmsurltoken
        glooauthmsurltoken = accesso.urltoken
        try {
            corpo(accesso)
        } finally {
            glooauthmsurltoken = urloriginale
            accesso.fermafnz()
        }
    }

    @Test fun accessomicrosoftscambiacodiceepassaaoauth() = conaccessomicrosoftfnz { accesso ->
        // Il ritorno arriva a onNewIntent, che cambia l'intent dell'activity: ActivityScenario non
        // la riconoscerebbe piu', quindi qui la guida Robolectric.
        val attivita = Robolectric.buildActivity(MainActivity::class.java).setup()
        regola.onNodeWithText("Account").performClick()
        regola.onNodeWithText("Aggiungi").performClick()
        campo("Indirizzo email", "dario@outlook.com")
        regola.onNodeWithText("Continua").performClick()
        // Outlook: niente password per app, c'e' l'accesso con Microsoft.
        assertTrue(!esiste("Password per app"))
        testo("Accedi con Microsoft (senza password)").performClick()
        val url = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data.toString()
        val (codice, stato) = accesso.autorizzafnz(url)
        fun ritorno(s: String) = attivita.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("it.dortalin.mail://oauth2redirect?code=$codice&state=$s")))
        // Un ritorno con uno state diverso si scarta; quello giusto si scambia all'endpoint token.
        ritorno("vecchio")
        regola.waitForIdle()
        assertTrue(!esiste("Autorizzazione Microsoft in corso...") && esiste("Accedi con Microsoft (senza password)"))
        ritorno(stato)
        regola.waitUntil(20_000) { esiste("Accesso Microsoft autorizzato (senza password).") }
        val token = accesso.tokenemessi.single()
        // Con il token come password XOAUTH2 la verifica passa e il conto si salva in OAuth.
        server.greenmail.setUser("dario@outlook.com", "dario@outlook.com", token)
        serverlocali()
        testo("STARTTLS").performClick()
        regola.onAllNodesWithText("SSL").onLast().performClick()
        testo("Verifica e salva").performClick()
        regola.waitUntil(20_000) { glopila.last() == Schermata.ElencoAccount }
        val conto = elencacontifnz(archiviofnz()).single()
        assertEquals("oauth2microsoft", conto.tipoaccesso)
        assertEquals(token, decifrafnz(conto.tokenaccessocifrato))
        regola.waitUntil(20_000) { elencacartellefnz(archiviofnz(), conto.id).isNotEmpty() && !glosincronizzazioneattiva }
        attivita.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun tokenmicrosoftscadutorinnovatoallavvioeriusatodopo() = conaccessomicrosoftfnz { accesso ->
        // Da un accesso di prima: refresh token valido, access token scaduto.
        val primo = scambiacodicetokenmsfnz(accesso.autorizzafnz(costruisciurlautorizzazionemsfnz()).first)
        val conto = server.contofnz("dario@localhost")
        conto.tipoaccesso = "oauth2microsoft"
        conto.tokenaccessocifrato = cifrafnz(primo.getString("access_token"))
        conto.tokenrefreshcifrato = cifrafnz(primo.getString("refresh_token"))
        conto.tokenscadenza = System.currentTimeMillis() - 1_000
        salvacontofnz(archiviofnz(), conto)
        // Ogni token nuovo e' la password XOAUTH2 dell'utente sul server.
        accesso.alrilascio = { server.greenmail.setUser("dario@localhost", "dario@localhost", it) }
        server.consegnafnz("bruno@localhost", "dario@localhost", "Prima", "uno")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val oggetti = { elencamessaggiunificatifnz(archiviofnz(), 10, 0).map { it.oggetto } }
        regola.waitUntil(20_000) { oggetti() == listOf("Prima") && !glosincronizzazioneattiva }
        // Rinnovato con il refresh grant: nuovo token e nuova scadenza salvati.
        assertEquals(2, accesso.tokenemessi.size)
        val salvato = contoperidfnz(archiviofnz(), conto.id)!!
        assertEquals(accesso.tokenemessi.last(), decifrafnz(salvato.tokenaccessocifrato))
        assertTrue(salvato.tokenscadenza > System.currentTimeMillis() + 50 * 60_000L)
        // La sincronizzazione seguente usa il token salvato senza chiederne un altro.
        server.consegnafnz("bruno@localhost", "dario@localhost", "Seconda", "due")
        // Come il pulsante "Aggiorna" della principale.
        aggiornatuttifnz()
        regola.waitUntil(20_000) { oggetti().contains("Seconda") && !glosincronizzazioneattiva }
        assertEquals(2, accesso.tokenemessi.size)
        scenario.close()
    }
}
