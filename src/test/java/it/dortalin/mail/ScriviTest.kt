/*
 * Tests writing mail under Robolectric against a local test mail server. It covers draft autosave
 * and reopening, SMTP sending with its confirmations and a copy in Sent, reply, reply-all and
 * forward from the reading screen, and incoming intents: mailto, shares and the notification.
 * Activities are launched with ActivityScenario, or with an ActivityController through conintento
 * when later intents must reach onNewIntent. The test reads the app state from glopila and the
 * archive functions, and the server side through its IMAP folders. File and link pickers are
 * answered through shadowOf, with files under filesDir turned into URIs by urifilefnz.
 */
package it.dortalin.mail

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextContains
import androidx.core.content.FileProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import jakarta.mail.Flags
import jakarta.mail.Message
import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import java.io.File
import java.util.Properties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

// Scrivere: bozze salvate e riaperte, invio SMTP con copia in Inviata, rispondi/inoltra dalla
// lettura, link CreaLink, intenti in arrivo (mailto, condivisione, notifica).
@RunWith(RobolectricTestRunner::class)
class ScriviTest {
    @get:Rule val regola = createEmptyComposeRule()
    lateinit var server: ServerPostaProva
    lateinit var app: Context

    /**
     * gloultimolinkproposto is cleared so that a link offered in an earlier test does not carry
     * over to this one.
     */
    @Before fun prepara() {
        app = preparaapptestfnz()
        gloultimolinkproposto = ""
        server = ServerPostaProva()
    }

    @After fun chiudi() = server.fermafnz()

    /**
     * Finds an editable field by its label, to tell it apart from buttons with the same text.
     */
    private fun campo(etichetta: String) = regola.onNode(hasSetTextAction() and hasText(etichetta))
    /**
     * Finds the text only inside a dialog, where the same label ("Invia", "Allega") also appears
     * on the screen behind it.
     */
    private fun neldialogo(testo: String) = regola.onNode(hasText(testo) and hasAnyAncestor(isDialog()))
    /**
     * Waits until the sync is idle and the first account has folders in the archive; both are
     * needed before the folder list can be used.
     */
    private fun sincronizzato() = regola.waitUntil(20_000) { !glosincronizzazioneattiva && elencacartellefnz(archiviofnz(), elencacontifnz(archiviofnz()).first().id).isNotEmpty() }

    /** File dell'app condiviso come lo darebbe il FileProvider. */
    private fun filecondiviso(nome: String, testo: String): Uri {
        // Writes the file under filesDir/allegati/prova, creating the folders, then turns it into
        // a content URI with urifilefnz.
        val f = File(app.filesDir, "allegati/prova/$nome").apply { parentFile!!.mkdirs(); writeText(testo) }
        return urifilefnz(app, f)
    }

    /**
     * Reads the test server's IMAP folder for that user directly, without going through the app.
     */
    private fun cartellaserver(indirizzo: String, nome: String): List<MimeMessage> =
        server.greenmail.managers.imapHostManager.getFolder(server.greenmail.userManager.getUser(indirizzo), nome).getMessages().map { it.mimeMessage }

    /**
     * The tests send or forward one text part followed by one attachment, so part 1 is the
     * attachment.
     */
    private fun allegatodi(m: Message): Part = (m.content as Multipart).getBodyPart(1)

    @Test fun bozzasalvatamentresiscriveelencatanellaprincipaleeriaperta() {
        server.contofnz("anna@localhost")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            regola.onNodeWithText("Scrivi una nuova mail").performClick()
            campo("A").performTextInput("bruno@prova.it")
            campo("Oggetto").performTextInput("Cena")
            campo("Testo del messaggio").performTextInput("A che ora?")
            // Il salvataggio automatico scrive la bozza mentre si scrive, senza uscire.
            regola.waitUntil(15_000) { elencabozzefnz(archiviofnz()).isNotEmpty() }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // The draft is listed under "Bozze" on the main screen; scrolling brings it into
            // composition.
            regola.onNodeWithText("Bozze").performScrollTo()
            regola.onNodeWithText("Cena").performScrollTo().performClick()
            // Opening the draft goes back to the writing screen with its fields filled.
            assert(glopila.last() is Schermata.Scrivi)
            campo("Testo del messaggio").assertTextContains("A che ora?")
            campo("A").assertTextContains("bruno@prova.it")
            // Invio fallito (server spento): si resta qui col pulsante di nuovo attivo e la bozza riaperta resta una sola.
            server.fermafnz()
            regola.onNodeWithText("Invia").performClick()
            // Sending fails with the server stopped; the test waits for "Invia" to be enabled
            // again.
            regola.waitUntil(30_000) { regola.onAllNodes(hasText("Invia") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            // The failed send keeps the screen open and does not add a second copy of the reopened
            // draft.
            assert(glopila.last() is Schermata.Scrivi && elencabozzefnz(archiviofnz()).size == 1)
        }
    }

    @Test fun scriveconallegatoinviaeconservainviata() {
        server.contofnz("anna@localhost")
        // Creates the recipient's mailbox, so the delivery can be read from its INBOX.
        server.greenmail.setUser("bruno@prova.it", "bruno@prova.it", "x")
        // A "Sent" folder on the server for the sent copy to be stored in.
        server.greenmail.managers.imapHostManager.createMailbox(server.greenmail.userManager.getUser("anna@localhost"), "Sent")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            sincronizzato()
            regola.onNodeWithText("Scrivi una nuova mail").performClick()
            campo("A").performTextInput("bruno")
            campo("Testo del messaggio").performTextInput("Ti mando l'allegato")
            regola.onNodeWithText("Invia").performClick()
            // "bruno" has no domain and is rejected before anything is sent.
            regola.onNodeWithText("Indirizzo non valido", substring = true).assertExists()
            campo("A").performTextReplacement("bruno@prova.it")
            // Senza oggetto: si conferma; poi il testo parla di un allegato che non c'e': si annulla.
            regola.onNodeWithText("Invia").performClick()
            // First dialog: the subject is empty and sending is confirmed.
            neldialogo("Invia").performClick()
            // Second dialog: the text mentions an attachment but none is attached; cancelling
            // stops the send.
            neldialogo("Annulla").performClick()
            // Neither dialog let the mail go out.
            assert(cartellaserver("bruno@prova.it", "INBOX").isEmpty())
            // Il file arriva dal selettore di sistema (il risultato lo da' Robolectric).
            regola.onNodeWithText("Allega").performClick()
            scenario.onActivity { a ->
                val richiesta = shadowOf(a).nextStartedActivityForResult.intent
                shadowOf(a).receiveResult(richiesta, Activity.RESULT_OK, Intent().setData(filecondiviso("preventivo.txt", "cento euro")))
            }
            // The chosen file is confirmed in a dialog before it is attached.
            neldialogo("Allega").performClick()
            regola.onNodeWithText("Invia").performClick()
            // After a successful send the app goes back to the main screen.
            regola.waitUntil(20_000) { glopila.last() is Schermata.Principale }
            val ricevuta = cartellaserver("bruno@prova.it", "INBOX").single()
            // Part 0 is the text, part 1 the attachment.
            assert((ricevuta.content as Multipart).getBodyPart(0).content.toString().contains("Ti mando l'allegato"))
            assert(allegatodi(ricevuta).fileName == "preventivo.txt" && allegatodi(ricevuta).content == "cento euro")
            val inviata = server.greenmail.managers.imapHostManager.getFolder(server.greenmail.userManager.getUser("anna@localhost"), "Sent").messages.single()
            // The copy in Sent is marked as read and has the same Message-ID as the delivered
            // mail.
            assert(inviata.isSet(Flags.Flag.SEEN) && inviata.mimeMessage.messageID == ricevuta.messageID)
            // The draft is deleted once the mail has been sent.
            assert(elencabozzefnz(archiviofnz()).isEmpty())
        }
    }

    @Test fun rispondirispondiatuttiinoltradallaletturaconallegato() {
        server.contofnz("anna@localhost")
        server.greenmail.setUser("bruno@prova.it", "bruno@prova.it", "x")
        // Built by hand so that it has two To addresses, a Cc and a text attachment, which plain
        // delivery helpers do not set.
        val m = MimeMessage(Session.getInstance(Properties()))
        m.setFrom(InternetAddress("bruno@prova.it"))
        m.setRecipients(Message.RecipientType.TO, "anna@localhost, dario@prova.it")
        m.setRecipients(Message.RecipientType.CC, "carla@prova.it")
        m.subject = "Verbale"
        m.setContent(MimeMultipart(MimeBodyPart().apply { setText("Ecco il verbale") },
            MimeBodyPart().apply { setText("punto uno"); fileName = "verbale.txt" }))
        m.saveChanges()
        // Delivered straight into anna's mailbox on the server.
        server.greenmail.userManager.getUser("anna@localhost").deliver(m)
        ActivityScenario.launch(MainActivity::class.java).use {
            sincronizzato()
            regola.onNodeWithText("Posta in arrivo").performClick()
            regola.onNodeWithText("Verbale", substring = true).performClick()
            // Waits for the opened mail to be fully downloaded (scaricato) before replying, so the
            // quoted text is present.
            regola.waitUntil(20_000) { messaggioperidfnz(archiviofnz(), (glopila.last() as Schermata.Lettura).messaggioid)?.scaricato == true }
            regola.onNodeWithText("Rispondi").performClick()
            campo("A").assertTextContains("bruno@prova.it")
            campo("Oggetto").assertTextContains("Re: Verbale")
            // The reply quotes the original text with "> ".
            campo("Testo del messaggio").assertTextContains("> Ecco il verbale", substring = true)
            // Goes back to the reading screen without sending.
            regola.runOnUiThread { indietrofnz() }
            regola.onNodeWithText("Altro").performClick()
            regola.onNodeWithText("Rispondi a tutti").performClick()
            val tutti = (glopila.last() as Schermata.Scrivi).bozza
            // Reply to all: the sender goes in A, and Cc gets the other To address followed by the
            // original Cc, without the account's own address.
            assert(tutti.a == "bruno@prova.it" && tutti.cc == "dario@prova.it, carla@prova.it") { tutti.cc }
            regola.runOnUiThread { indietrofnz() }
            // Inoltra: l'allegato dell'originale si scarica dal server e va nella bozza.
            regola.onAllNodesWithText("Inoltra").onFirst().performClick()
            campo("Oggetto").assertTextContains("Fwd: Verbale")
            // The original attachment is downloaded from the server before it appears in the
            // draft, so the test waits for its name.
            regola.waitUntil(20_000) { regola.onAllNodes(hasText("verbale.txt", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            campo("A").performTextInput("bruno@prova.it")
            regola.onNodeWithText("Invia").performClick()
            regola.waitUntil(20_000) { cartellaserver("bruno@prova.it", "INBOX").isNotEmpty() }
            val inoltrata = cartellaserver("bruno@prova.it", "INBOX").single()
            // The forwarded mail carries the original attachment with its name and content.
            assert(allegatodi(inoltrata).fileName == "verbale.txt" && allegatodi(inoltrata).content == "punto uno")
        }
    }

    // Gli intenti arrivano come dal sistema: onCreate col primo, onNewIntent con i successivi.
    private fun conintento(primo: Intent, corpo: (ActivityController<MainActivity>) -> Unit) {
        // setup creates, starts and resumes the activity with primo, as the system would at
        // launch; the body then sends later intents through the controller.
        Robolectric.buildActivity(MainActivity::class.java, primo).setup().use(corpo)
        // Runs the work still queued on the main looper after the body.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun mailtoenotificaaprono() {
        server.contofnz("anna@localhost")
        server.consegnafnz("bruno@prova.it", "anna@localhost", "Avviso", "Leggimi")
        // The mailto URI carries cc, subject and body as query parameters; the percent-encoded
        // spaces must arrive decoded.
        val mailto = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bruno@prova.it?cc=carla@prova.it&subject=Ciao%20Bruno&body=Due%20righe"))
        conintento(mailto) { attivita ->
            campo("A").assertTextContains("bruno@prova.it")
            campo("Oggetto").assertTextContains("Ciao Bruno")
            campo("Testo del messaggio").assertTextContains("Due righe")
            assert((glopila.last() as Schermata.Scrivi).bozza.cc == "carla@prova.it")
            // Ricreata (rotazione) l'activity non riapre l'intento gia' gestito.
            attivita.recreate()
            // After recreate the stack still holds two screens, the main one and the writing
            // screen, so the handled intent did not open a second draft.
            assert(glopila.size == 2) { glopila.toList() }
            // The notification needs the mail's id, which exists only once the sync has stored it.
            regola.waitUntil(20_000) { elencamessaggiunificatifnz(archiviofnz(), 1, 0).isNotEmpty() }
            val id = elencamessaggiunificatifnz(archiviofnz(), 1, 0).single().id
            // L'intento della notifica apre la mail sopra la principale, chiudendo la bozza aperta.
            attivita.newIntent(Intent(gloazioneapri).putExtra(gloextramessaggio, id))
            regola.onNodeWithText("Avviso", substring = true, ignoreCase = true).assertExists()
            // The stack again has two screens: the writing screen was replaced by the mail, on top
            // of the main screen.
            assert(glopila.size == 2 && (glopila.last() as Schermata.Lettura).messaggioid == id)
        }
    }

    @Test fun condivisioneapreunabozzaoaggiungeaquellaaperta() {
        server.contofnz("anna@localhost")
        val invio = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Guarda qui").putExtra(Intent.EXTRA_STREAM, filecondiviso("uno.txt", "1"))
        conintento(invio) { attivita ->
            campo("Testo del messaggio").assertTextContains("Guarda qui")
            // A shared file is not attached at once: a dialog shows its name and asks for
            // confirmation.
            regola.onNode(hasText("uno.txt", substring = true) and hasAnyAncestor(isDialog())).assertExists()
            neldialogo("Allega").performClick()
            // The draft object is kept to check that later shares reach the same one.
            val bozza = (glopila.last() as Schermata.Scrivi).bozza
            // Con la bozza aperta, altri file e testo condivisi vanno in quella.
            attivita.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putExtra(Intent.EXTRA_TEXT, "E anche questi")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(filecondiviso("due.txt", "22"), filecondiviso("tre.txt", "333"))))
            // One confirmation per file: two dialogs for the two shared files.
            neldialogo("Allega").performClick()
            neldialogo("Allega").performClick()
            // Shared text is appended to the body already written.
            campo("Testo del messaggio").assertTextContains("E anche questi", substring = true)
            // Identity check: the open draft received the new content; no new draft screen was
            // pushed.
            assert(glopila.size == 2 && (glopila.last() as Schermata.Scrivi).bozza === bozza)
            // Name plus size in bytes: "1", "22" and "333" give uno.txt1, due.txt2 and tre.txt3,
            // in the order the files were shared.
            assert(bozza.allegati.map { it.nome + it.dimensione } == listOf("uno.txt1", "due.txt2", "tre.txt3")) { bozza.allegati.map { it.nome + it.dimensione } }
        }
    }

    @Test fun linkcrealinkapertodallaletturaeinseritonellarisposta() {
        server.contofnz("anna@localhost")
        server.consegnafnz("bruno@prova.it", "anna@localhost", "Documenti", "Scarica da https://crealink.example/s/abc oppure da https://altro.example/x")
        // A plain launch intent; conintento keeps the controller, so focus changes can be sent
        // later.
        conintento(Intent(app, MainActivity::class.java)) { attivita ->
            sincronizzato()
            regola.onNodeWithText("Posta in arrivo").performClick()
            regola.onNodeWithText("Documenti").performClick()
            // Solo il link sull'host di CreaLink ha il suo pulsante.
            regola.waitUntil(20_000) { regola.onAllNodesWithText("Apri link CreaLink").fetchSemanticsNodes().isNotEmpty() }
            // Of the two links in the body, only one gets the "Apri link CreaLink" button.
            regola.onAllNodesWithText("Apri link CreaLink").assertCountEquals(1)
            regola.onNodeWithText("Apri link CreaLink").performClick()
            // Pressing the button starts an activity on the link's exact URL.
            assertEquals("https://crealink.example/s/abc", shadowOf(app as Application).nextStartedActivity.dataString)
            // Nella risposta un file va come link: si apre la pagina di CreaLink e il file aspetta il link.
            regola.onNodeWithText("Rispondi").performClick()
            regola.onNodeWithText("Allega").performClick()
            val richiesta = shadowOf(attivita.get()).nextStartedActivityForResult.intent
            shadowOf(attivita.get()).receiveResult(richiesta, Activity.RESULT_OK, Intent().setData(filecondiviso("foto.zip", "dati")))
            // Choosing to send the file as a link puts it on hold instead of attaching it.
            neldialogo("Invia come link CreaLink").performClick()
            regola.onNodeWithText("In attesa del link CreaLink: foto.zip").assertExists()
            // The service page opened for the upload is the address stored in glourlcrealink.
            assertEquals(glourlcrealink, shadowOf(app as Application).nextStartedActivity.dataString)
            // Di ritorno nell'app col link copiato, il link e' proposto e va nel testo.
            app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("link", "https://crealink.example/s/xyz"))
            // Losing and regaining window focus stands in for coming back to the app; the link in
            // the clipboard is then offered in a dialog.
            attivita.windowFocusChanged(false).windowFocusChanged(true)
            neldialogo("Inserisci nella mail").performClick()
            campo("Testo del messaggio").assertTextContains("https://crealink.example/s/xyz", substring = true)
            // Once the link is in the text, the line for the file waiting for it is gone.
            regola.onNodeWithText("In attesa del link CreaLink", substring = true).assertDoesNotExist()
        }
    }
}
