/*
 * Drives the mail app end to end under Robolectric against a local test mail server. Each test
 * creates accounts and delivers messages on the server, launches MainActivity, and waits for the
 * startup sync. It then acts through the Compose UI and checks the result both on screen and in
 * the server's own mailbox state. The helpers read folders directly through GreenMail's managers,
 * so the assertions see the server rather than the app's local copy. avviafnz must come before any
 * UI step, and chiudi resets glocorpoautomatico so the next test starts with automatic body
 * download on.
 */
package it.dortalin.mail

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import jakarta.activation.DataHandler
import jakarta.mail.Flags
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Properties
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Lista e lettura: sincronizzazione, elenco per data, lettura del corpo e degli allegati, azioni sui
// messaggi viste sul server.
@RunWith(RobolectricTestRunner::class)
class ListaLetturaTest {
    /**
     * An empty rule, because each test launches MainActivity itself through ActivityScenario; the
     * rule is only used to find nodes, click and wait.
     */
    @get:Rule val regola = createEmptyComposeRule()
    lateinit var server: ServerPostaProva
    lateinit var app: Context

    /**
     * Runs before each test, and a fresh server each time keeps mailboxes from leaking between
     * tests; app is the Context later used for settings and the content resolver.
     */
    @Before fun prepara() {
        app = preparaapptestfnz()
        server = ServerPostaProva()
    }

    /**
     * Tests that turn automatic body download off rely on this reset, so the global does not carry
     * into the next test.
     */
    @After fun chiudi() {
        glocorpoautomatico = true
        server.fermafnz()
    }

    /**
     * The user must already exist, made by contofnz, or getUser has no account to resolve the
     * folder against.
     */
    private fun cartellaserver(utente: String, nome: String) =
        server.greenmail.managers.imapHostManager.getFolder(server.greenmail.userManager.getUser(utente), nome)

    /**
     * Folders such as Trash, Spam or Archivio are created on the server before launch, so the
     * app's first sync already sees them.
     */
    private fun creacartellafnz(utente: String, nome: String) =
        server.greenmail.managers.imapHostManager.createMailbox(server.greenmail.userManager.getUser(utente), nome)

    /**
     * Skips messages only flagged deleted, so a moved message no longer counts in its old folder;
     * the result is compared with lists such as listOf("Prezzi").
     */
    private fun oggettiserver(utente: String, nome: String) =
        cartellaserver(utente, nome).nonDeletedMessages.map { it.mimeMessage.subject }

    /**
     * Reads the flag from the first INBOX message with that subject; first throws when none
     * matches, so it is only used while the message is still in INBOX.
     */
    private fun flagserver(utente: String, oggetto: String, flag: Flags.Flag) =
        cartellaserver(utente, "INBOX").messages.first { it.mimeMessage.subject == oggetto }.isSet(flag)

    /**
     * Every wait in this class goes through the Compose rule with a 30 second limit, and the test
     * fails if the condition never becomes true.
     */
    private fun attendifnz(condizione: () -> Boolean) = regola.waitUntil(30_000) { condizione() }

    // Avvio dell'app e attesa della sincronizzazione d'avvio di [conti] account.
    private fun avviafnz(conti: Int): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Each account contributes one "Posta in arrivo" row, so with conti = 2 the wait needs two
        // rows and the global sync flag cleared before the UI is used.
        attendifnz { regola.onAllNodesWithText("Posta in arrivo").fetchSemanticsNodes().size == conti && !glosincronizzazioneattiva }
        return scenario
    }

    /**
     * A long press selects the row, and the action is then picked from the "Altre azioni" menu,
     * scrolled into view first; waitForIdle lets the screen settle before the caller checks the
     * server.
     */
    private fun selezionafnz(oggetto: String, azione: String) {
        regola.onNodeWithText(oggetto).performTouchInput { longClick() }
        regola.onNodeWithText("Altre azioni").performScrollTo().performClick()
        regola.onNodeWithText(azione).performClick()
        regola.waitForIdle()
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none.
     */
    private fun cercawebviewfnz(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { cercawebviewfnz(g.getChildAt(it)) } }

    // La pagina caricata nella WebView della lettura, attesa finche' c'e'.
    private fun paginafnz(scenario: ActivityScenario<MainActivity>): String {
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call, so the HTML the
        // app produced can be read without rendering. The check retries until a WebView exists and
        // has been loaded.
        var pagina: String? = null
        attendifnz {
            scenario.onActivity { a -> cercawebviewfnz(a.window.decorView)?.let { pagina = shadowOf(it).lastLoadDataWithBaseURL?.data } }
            pagina != null
        }
        return pagina!!
    }

    /**
     * Two accounts: the per-account inbox lists only its own mail, newest first, while the unified
     * inbox lists everything.
     */
    @Test fun sincronizzaelencapiurecentiprimaeunificata() {
        server.contofnz("anna@localhost")
        server.contofnz("carlo@localhost")
        server.consegnafnz("bruno@localhost", "anna@localhost", "Vecchia", "prima")
        Thread.sleep(1_100) // INTERNALDATE va a secondi
        server.consegnafnz("dora@localhost", "anna@localhost", "Nuova", "seconda")
        server.consegnafnz("elio@localhost", "carlo@localhost", "Per Carlo", "terza")
        val scenario = avviafnz(2)
        // Index 0 is the row that shows anna's mail, as the following checks on dora and bruno
        // confirm.
        regola.onAllNodesWithText("Posta in arrivo")[0].performClick()
        regola.onNodeWithText("dora@localhost").assertExists()
        regola.onNodeWithText("bruno@localhost").assertExists()
        val ynuova = regola.onNodeWithText("Nuova").fetchSemanticsNode().positionInRoot.y
        val yvecchia = regola.onNodeWithText("Vecchia").fetchSemanticsNode().positionInRoot.y
        // A smaller y means higher on screen, so Nuova, delivered at least a second later, must
        // sit above Vecchia.
        assert(ynuova < yvecchia) { "la piu' recente va prima" }
        regola.onNodeWithText("Per Carlo").assertDoesNotExist()
        regola.onNodeWithText("Indietro").performClick()
        regola.onNodeWithText("Posta in arrivo di tutti gli account").performClick()
        for (oggetto in listOf("Nuova", "Vecchia", "Per Carlo")) regola.onNodeWithText(oggetto).assertExists()
        // Un conto senza cartella Spam: niente spostamento, un avviso.
        selezionafnz("Per Carlo", "Spam")
        regola.onNodeWithText("Cartella Spam non disponibile per alcuni messaggi.").assertExists()
        // Nothing was moved, so the message is still listed.
        regola.onNodeWithText("Per Carlo").assertExists()
        scenario.close()
    }

    /**
     * With body download off, opening a message fetches its body, shows it escaped, and marks it
     * seen on the server. Deleting moves it to Trash, and deleting it again from Trash removes it
     * for good.
     */
    @Test fun letturascaricacorposegnalettoedeliminanelcestino() {
        // Corpi non scaricati dalla sincronizzazione: li scarica la lettura.
        glocorpoautomatico = false
        // Saved before launch so the app reads the setting when it starts.
        salvaimpostazionifnz(app)
        server.contofnz("anna@localhost")
        creacartellafnz("anna@localhost", "Trash")
        server.consegnafnz("bruno@localhost", "anna@localhost", "Prezzi", "a<b & c")
        val scenario = avviafnz(1)
        regola.onNodeWithText("Posta in arrivo").performClick()
        regola.onNodeWithText("Prezzi").performClick()
        // The body "a<b & c" must arrive as entities, so the plain text is escaped before it goes
        // into the page.
        paginafnz(scenario).let { assert(it.contains("a&lt;b &amp; c")) { it } }
        attendifnz { flagserver("anna@localhost", "Prezzi", Flags.Flag.SEEN) }
        regola.onNodeWithText("Elimina").performScrollTo().performClick()
        // The first click only opens a confirmation dialog. The matcher picks the dialog's
        // clickable "Elimina", not the toolbar button with the same text.
        regola.onNode(hasText("Elimina") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        // Trash holding exactly Prezzi while INBOX is empty shows the message was moved, not
        // copied.
        attendifnz { oggettiserver("anna@localhost", "Trash") == listOf("Prezzi") && oggettiserver("anna@localhost", "INBOX").isEmpty() }
        // glopila is the navigation stack, so a Lista on top means the reader closed after the
        // delete.
        assert(glopila.last() is Schermata.Lista)
        regola.onNodeWithText("Prezzi").assertDoesNotExist()
        // Eliminato dal Cestino, sparisce dal server.
        regola.onNodeWithText("Indietro").performClick()
        regola.onNodeWithText("Aggiorna").performClick()
        // The server's Trash appears in the app as "Cestino".
        regola.onNodeWithText("Cestino").performClick()
        attendifnz { regola.onAllNodesWithText("Prezzi").fetchSemanticsNodes().isNotEmpty() }
        regola.onNodeWithText("Prezzi").performClick()
        regola.onNodeWithText("Elimina").performScrollTo().performClick()
        regola.onNode(hasText("Elimina") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        // Checks messages, not nonDeletedMessages, so the message must be expunged, not just
        // flagged deleted.
        attendifnz { cartellaserver("anna@localhost", "Trash").messages.isEmpty() }
        scenario.close()
    }

    @Test fun messaggiosparitodalserverfermaloscarico() {
        glocorpoautomatico = false
        salvaimpostazionifnz(app)
        server.contofnz("anna@localhost")
        server.consegnafnz("bruno@localhost", "anna@localhost", "Sparita", "testo")
        Thread.sleep(1_100) // INTERNALDATE va a secondi
        server.consegnafnz("bruno@localhost", "anna@localhost", "Seguente", "ancora qui")
        val scenario = avviafnz(1)
        val inbox = cartellaserver("anna@localhost", "INBOX")
        // Expunged after the app's sync, so the local list still shows Sparita while the server no
        // longer has it.
        inbox.messages.first { it.mimeMessage.subject == "Sparita" }.setFlag(Flags.Flag.DELETED, true)
        inbox.expunge()
        regola.onNodeWithText("Posta in arrivo").performClick()
        regola.onNodeWithText("Sparita").performClick()
        attendifnz { regola.onAllNodesWithText("Elemento non piu' presente sul server.").fetchSemanticsNodes().isNotEmpty() }
        // The pause gives any retry time to show up; the checks then confirm the error stays and
        // the download notice does not come back.
        Thread.sleep(1_000)
        regola.waitForIdle()
        regola.onNodeWithText("Elemento non piu' presente sul server.").assertExists()
        regola.onNodeWithText("Scarico del messaggio...").assertDoesNotExist()
        // Il messaggio seguente non eredita l'errore. Con la cartella del server bloccata il suo
        // scarico resta in corso mentre il contrassegno lo fa ripartire: quello interrotto non e' un errore.
        val blocco = inbox.javaClass.getDeclaredField("mailMessages").apply { isAccessible = true }.get(inbox)
        // The lock is held on GreenMail's private mailMessages field, reached by reflection, and
        // every check inside runs while it is held.
        synchronized(blocco) {
            // Moves on to the following message, Seguente, whose download starts but cannot finish
            // yet.
            regola.onNodeWithText("▼").performClick()
            regola.onNodeWithText("Scarico del messaggio...").assertExists()
            regola.onNodeWithText("Elemento non piu' presente sul server.").assertDoesNotExist()
            regola.onNodeWithText("Altro").performClick()
            regola.onNodeWithText("Contrassegna").performClick()
            regola.waitForIdle()
        }
        // Once the lock is released, the restarted download completes and its body is loaded.
        paginafnz(scenario).let { assert(it.contains("ancora qui")) { it } }
        attendifnz { flagserver("anna@localhost", "Seguente", Flags.Flag.FLAGGED) }
        regola.waitForIdle()
        // The generic failure notice must stay absent, because the interrupted first download does
        // not count as a failure.
        regola.onNodeWithText("Operazione non riuscita. Riprova.").assertDoesNotExist()
        scenario.close()
    }

    // Un nuovo arrivo che non si salva lascia il segno dell'ultimo UID sotto di se': la
    // sincronizzazione seguente lo riprende, anche se uno piu' recente e' gia' salvato.
    @Test fun arrivononsalvatoripresoallasincronizzazioneseguente() {
        server.contofnz("anna@localhost")
        server.consegnafnz("bruno@localhost", "anna@localhost", "Prima", "uno")
        val scenario = avviafnz(1)
        // The app's own stored INBOX for the single account; oggetti below reads subjects from the
        // local database, not from the server.
        val inbox = cartellapertipofnz(archiviofnz(), elencacontifnz(archiviofnz()).single().id, "INBOX")!!
        fun oggetti() = elencamessaggifnz(archiviofnz(), inbox.id, 100, 0).map { it.oggetto }
        val db = archiviofnz().writableDatabase
        // An SQLite trigger aborts only the insert of a row whose subject is Rotta, so that one
        // save fails while Buona, with a higher UID, saves normally.
        db.execSQL("CREATE TRIGGER rifiutarotta BEFORE INSERT ON messaggi WHEN NEW.oggetto = 'Rotta' BEGIN SELECT RAISE(ABORT, 'prova'); END")
        server.consegnafnz("bruno@localhost", "anna@localhost", "Rotta", "due")
        server.consegnafnz("bruno@localhost", "anna@localhost", "Buona", "tre")
        aggiornatuttifnz()
        attendifnz { "Buona" in oggetti() && !glosincronizzazioneattiva }
        // After a full sync Buona is stored but Rotta is not.
        assert("Rotta" !in oggetti())
        db.execSQL("DROP TRIGGER rifiutarotta")
        aggiornatuttifnz()
        // Rotta shows up although the newer Buona was already saved, so the sync resumes from
        // below the failed UID.
        attendifnz { "Rotta" in oggetti() }
        scenario.close()
    }

    /**
     * Actions from the selection menu and from the reader must reach the server: seen, unseen,
     * spam, flag, move and not spam.
     */
    @Test fun spostaletturacontrassegnoespamsulserver() {
        val anna = "anna@localhost"
        server.contofnz(anna)
        creacartellafnz(anna, "Archivio")
        val spam = creacartellafnz(anna, "Spam")
        for (oggetto in listOf("Uno", "Due", "Tre", "Quattro")) server.consegnafnz("bruno@localhost", anna, oggetto, "testo $oggetto")
        val inbox = cartellaserver(anna, "INBOX")
        // Quattro is placed in Spam before launch so that "Non spam" can later bring it back.
        inbox.moveMessage(inbox.messages.first { it.mimeMessage.subject == "Quattro" }.uid, spam)
        val scenario = avviafnz(1)
        regola.onNodeWithText("Posta in arrivo").performClick()
        // Letto e poi, tutti gia' letti, non letto.
        selezionafnz("Uno", "Letto")
        attendifnz { flagserver(anna, "Uno", Flags.Flag.SEEN) }
        selezionafnz("Uno", "Non letto")
        attendifnz { !flagserver(anna, "Uno", Flags.Flag.SEEN) }
        selezionafnz("Due", "Spam")
        attendifnz { oggettiserver(anna, "Spam").contains("Due") }
        // Dalla lettura: contrassegno e spostamento.
        regola.onNodeWithText("Tre").performClick()
        regola.onNodeWithText("Altro").performClick()
        regola.onNodeWithText("Contrassegna").performClick()
        attendifnz { flagserver(anna, "Tre", Flags.Flag.FLAGGED) }
        // "Sposta" opens a folder picker, from which Archivio is chosen.
        regola.onNodeWithText("Sposta").performScrollTo().performClick()
        regola.onNodeWithText("Archivio").performClick()
        // Tre must be the only message in Archivio and gone from INBOX.
        attendifnz { oggettiserver(anna, "Archivio") == listOf("Tre") && "Tre" !in oggettiserver(anna, "INBOX") }
        regola.onNodeWithText("Indietro").performClick()
        regola.onNodeWithText("Spam").performScrollTo().performClick()
        selezionafnz("Quattro", "Non spam")
        attendifnz { "Quattro" in oggettiserver(anna, "INBOX") && "Quattro" !in oggettiserver(anna, "Spam") }
        scenario.close()
    }

    @Test fun allegatiricevutianteprimaapriesalva() {
        server.contofnz("anna@localhost")
        // A 4×3 PNG made in memory; its bytes are compared with the saved copy at the end.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val m = MimeMessage(Session.getInstance(Properties()))
        m.setFrom(InternetAddress("bruno@localhost"))
        m.setRecipients(Message.RecipientType.TO, "anna@localhost")
        m.subject = "Foto"
        // The first part has no filename and is the body, so only the two named parts count as
        // attachments, which gives "Allegati (2)".
        m.setContent(MimeMultipart(MimeBodyPart().apply { setText("Eccola") },
            MimeBodyPart().apply { dataHandler = DataHandler(ByteArrayDataSource(png, "image/png")); fileName = "foto.png" },
            MimeBodyPart().apply { setText("da leggere"); fileName = "note.txt" }))
        m.saveChanges()
        server.greenmail.userManager.getUser("anna@localhost").deliver(m)
        val scenario = avviafnz(1)
        regola.onNodeWithText("Posta in arrivo").performClick()
        // The list shows subjects of messages with attachments prefixed by "[allegati]".
        regola.onNodeWithText("[allegati] Foto").performClick()
        attendifnz { regola.onAllNodesWithText("Allegati (2)").fetchSemanticsNodes().isNotEmpty() }
        // Anteprima solo per l'immagine, che si apre in una finestra.
        regola.onAllNodesWithText("Anteprima").assertCountEquals(1)
        regola.onNodeWithText("Anteprima").performScrollTo().performClick()
        attendifnz { regola.onAllNodesWithContentDescription("Anteprima allegato").fetchSemanticsNodes().isNotEmpty() }
        regola.onNodeWithText("X").performClick()
        // Apri: ACTION_VIEW sul content Uri del FileProvider, con il tipo e i byte dell'allegato.
        regola.onAllNodesWithText("Apri")[1].performScrollTo().performClick()
        var vista: Intent? = null
        // nextStartedActivity takes the intent off Robolectric's queue, so the check keeps polling
        // until the app has started the viewer.
        attendifnz { vista = shadowOf(app as Application).nextStartedActivity; vista != null }
        assertEquals(Intent.ACTION_VIEW, vista!!.action)
        assertEquals("text/plain", vista!!.type)
        assertEquals("content", vista!!.data!!.scheme)
        // Reading the content Uri back gives the attachment's text, so the provider serves the
        // stored bytes.
        assertEquals("da leggere", app.contentResolver.openInputStream(vista!!.data!!)!!.bufferedReader().readText())
        // Salva: il selettore risponde con un file, che riceve i byte dell'immagine (Robolectric apre
        // i flussi in scrittura solo se registrati).
        val copia = File(app.cacheDir, "copia.png")
        shadowOf(app.contentResolver).registerOutputStreamSupplier(Uri.fromFile(copia)) { copia.outputStream() }
        // Index 0 is the image's "Salva".
        regola.onAllNodesWithText("Salva")[0].performScrollTo().performClick()
        var richiesta: Intent? = null
        // Robolectric elenca tra le richieste con risultato anche l'ACTION_VIEW di "Apri": si salta.
        attendifnz {
            scenario.onActivity { a -> richiesta = shadowOf(a).nextStartedActivityForResult?.intent }
            richiesta?.action == Intent.ACTION_CREATE_DOCUMENT
        }
        // The document picker is offered the attachment's file name as its title.
        assertEquals("foto.png", richiesta!!.getStringExtra(Intent.EXTRA_TITLE))
        // Answers the picker as the user would, with the registered file; the app then writes the
        // image bytes to it.
        scenario.onActivity { a -> shadowOf(a).receiveResult(richiesta, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copia))) }
        regola.waitForIdle()
        // Byte-for-byte equality shows the attachment was saved unchanged.
        assertArrayEquals(png, copia.readBytes())
        scenario.close()
    }
}
