/*
 * Covers three areas under Robolectric: the address book, the save and restore of accounts and
 * settings, and printing. Contacts are collected from synced and archived mail, edited on the
 * Rubrica screen and offered as suggestions in the To field; the collection rules are also checked
 * with direct calls. The save and restore test captures the files written to Download through the
 * shadow content resolver and feeds them back through the document picker. For printing, two
 * shadows stand in for the system print service and the WebView print adapter: the test finishes
 * the page load by hand and then reads the jobs recorded in StampanteProva.lavori.
 */
package it.dortalin.mail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.provider.MediaStore
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream
import java.io.File

// Il servizio di stampa che la macchina non ha: registra i lavori passati al PrintManager.
@Implements(PrintManager::class)
class StampanteProva {
    /**
     * Shared by every instance and by the test, which reads it to check job names and adapters; it
     * is static, so stampaunaopiumail clears it before printing.
     */
    companion object { val lavori = ArrayList<Pair<String, PrintDocumentAdapter?>>() }
    /**
     * Replaces PrintManager.print: it only records the job name and adapter, and returns null
     * because no real job exists.
     */
    @Implementation
    fun print(nome: String, adattatore: PrintDocumentAdapter?, attributi: PrintAttributes?): PrintJob? {
        lavori.add(nome to adattatore)
        return null
    }
}

// L'adattatore di stampa della WebView di sistema (Chromium), che Robolectric non ha.
@Implements(WebView::class)
class VistaWebProva : ShadowWebView() {
    /**
     * Stands in for the WebView method that builds the print adapter, so the app can hand an
     * adapter to PrintManager.
     */
    @Implementation
    fun createPrintDocumentAdapter(nome: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        override fun onLayout(a: PrintAttributes?, b: PrintAttributes?, c: CancellationSignal?, r: LayoutResultCallback?, e: Bundle?) {}
        override fun onWrite(p: Array<out PageRange>?, d: ParcelFileDescriptor?, c: CancellationSignal?, r: WriteResultCallback?) {}
        // Puts the requested name in toString, so the test can tell that the adapter was built
        // with the job's title.
        override fun toString() = "adattatore $nome"
    }
}

// Rubrica (Contatti.kt, SchermataRubrica.kt), copia e ripristino di account e impostazioni (CopiaAccount.kt, SezioneCopiaAccount.kt), stampa (Stampa.kt).
@RunWith(RobolectricTestRunner::class)
class RubricaCopiaStampaTest {
    /**
     * Empty rule, since each test launches the activity itself.
     */
    @get:Rule val regola = createEmptyComposeRule()
    lateinit var server: ServerPostaProva

    @Before fun prepara() {
        // Only the app setup is needed here; its returned context is not kept.
        preparaapptestfnz()
        server = ServerPostaProva()
    }

    @After fun chiudi() = server.fermafnz()

    /**
     * Waits up to 20 s for a node with the given text; with sottostringa true, a node containing
     * the text is enough.
     */
    private fun attendifnz(testo: String, sottostringa: Boolean = false) =
        regola.waitUntil(20_000) { regola.onAllNodes(hasText(testo, substring = sottostringa)).fetchSemanticsNodes().isNotEmpty() }

    /** Risponde al selettore di documenti di sistema aperto dall'app con il file scelto. */
    private fun sceglifilefnz(scenario: ActivityScenario<MainActivity>, file: File) {
        // Lets the click finish, so the picker request has been started before the shadow is asked
        // for it.
        regola.waitForIdle()
        scenario.onActivity { a ->
            val richiesta = shadowOf(a).nextStartedActivityForResult
            // The restore must open an existing document, so the request has to be
            // ACTION_OPEN_DOCUMENT.
            assert(richiesta.intent.action == Intent.ACTION_OPEN_DOCUMENT)
            shadowOf(a).receiveResult(richiesta.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /**
     * Turns each contact in the archive into "name <address>", in the order elencacontattifnz
     * returns them, so whole lists can be compared.
     */
    private fun indirizzi() = elencacontattifnz(archiviofnz()).map { it.nome + " <" + it.indirizzo + ">" }

    // Gli indirizzi della posta scaricata entrano in rubrica (sync e backfill all'avvio); la rubrica
    // aggiunge, modifica ed elimina; il campo A di una mail nuova li suggerisce.
    @Test fun rubricaraccoltaemodificaesuggerimento() {
        val conto = server.contofnz("anna@prova.it")
        server.consegnafnz("Bruno Rossi <bruno@prova.it>", "anna@prova.it", "Ciao", "Prima mail")
        // A direct sync without the UI; the sender of the synced mail becomes the first contact.
        runBlocking { sincronizzaaccountfnz(conto.id) }
        assert(indirizzi() == listOf("Bruno Rossi <bruno@prova.it>")) { indirizzi() }
        // La rubrica si svuota: all'avvio il backfill la riempie dalle mail gia' in archivio.
        archiviofnz().writableDatabase.delete("contatti", null, null)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The fill happens at startup, and the wait also needs the sync to be over before the list
        // is compared.
        regola.waitUntil(20_000) { indirizzi().isNotEmpty() && !glosincronizzazioneattiva }
        assert(indirizzi() == listOf("Bruno Rossi <bruno@prova.it>")) { indirizzi() }

        regola.onNodeWithText("Rubrica").performClick()
        regola.onNodeWithText("bruno@prova.it").assertExists()
        regola.onNodeWithText("Nuovo contatto", substring = true).performClick()
        // "carla@prova" has no domain ending and is rejected below.
        regola.onNode(hasSetTextAction() and hasText("Indirizzo")).performTextInput("carla@prova")
        regola.onNodeWithText("Salva").performClick()
        regola.onNodeWithText("Indirizzo non valido.").assertExists()
        regola.onNode(hasSetTextAction() and hasText("Indirizzo")).performTextReplacement(" Carla@Prova.it ")
        regola.onNode(hasSetTextAction() and hasText("Nome (facoltativo)")).performTextInput("Carla")
        regola.onNodeWithText("Salva").performClick()
        attendifnz("carla@prova.it")
        // Modifica: il nome di Bruno cambia.
        regola.onNode(hasSetTextAction() and hasText("Cerca nome o indirizzo")).performTextInput("bruno")
        regola.waitForIdle()
        regola.onNodeWithText("Modifica").performClick()
        regola.onNode(hasSetTextAction() and hasText("Nome (facoltativo)")).performTextReplacement("Bruno R.")
        regola.onNodeWithText("Salva").performClick()
        attendifnz("Bruno R.")
        // Editing the name keeps the same address; the list shows the new name.
        assert(indirizzi() == listOf("Bruno R. <bruno@prova.it>", "Carla <carla@prova.it>")) { indirizzi() }
        // Elimina Carla: il cestino e' il pulsante accanto a "Modifica".
        regola.onNode(hasSetTextAction() and hasText("Cerca nome o indirizzo")).performTextReplacement("carla")
        regola.waitForIdle()
        // With only Carla shown, two clickable siblings of "Modifica" are expected: "Modifica"
        // itself and the delete button after it.
        regola.onAllNodes(hasClickAction() and hasAnySibling(hasText("Modifica"))).fetchSemanticsNodes().size.let { assert(it == 2) { it } }
        // Index 1 is the delete button, which opens a confirmation.
        regola.onAllNodes(hasClickAction() and hasAnySibling(hasText("Modifica")))[1].performClick()
        regola.onNodeWithText("Elimina").performClick()
        // With the filter "carla" still set, deleting the only match leaves the empty message.
        regola.onNodeWithText("Nessun contatto", substring = true).assertExists()
        assert(indirizzi() == listOf("Bruno R. <bruno@prova.it>")) { indirizzi() }

        // Scrivi: "bru" nel campo A suggerisce Bruno; toccandolo il campo si completa.
        regola.onNodeWithText("Indietro", substring = true).performClick()
        regola.onNodeWithText("Scrivi una nuova mail").performClick()
        regola.onNode(hasSetTextAction() and hasText("A")).performTextInput("bru")
        regola.onNodeWithText("Bruno R. <bruno@prova.it>").performClick()
        // Choosing the suggestion replaces the typed "bru" with the full "name <address>" plus ",
        // ", ready for the next recipient.
        regola.onNode(hasSetTextAction() and hasText("Bruno R. <bruno@prova.it>, ")).assertExists()
        scenario.close()
    }

    // Regole della raccolta: niente indirizzo proprio ne' indirizzi non validi, piu' indirizzi per
    // campo, minuscole; un nome gia' noto resta se l'indirizzo ricompare senza nome.
    @Test fun raccoltacontattiregole() {
        estraicontattidamessaggiofnz(Messaggio(mittente = "\"Bruno Rossi\" <Bruno@Prova.it>", destinatari = "Anna <ANNA@prova.it>; carla@prova.it, gruppo@localhost", cc = "undisclosed-recipients:;"), "anna@prova.it")
        // Bruno comes back without a name and keeps "Bruno Rossi"; Carla, first seen without a
        // name, now gets "Carla Bianchi".
        estraicontattidamessaggiofnz(Messaggio(mittente = "bruno@prova.it", destinatari = "Carla Bianchi <carla@prova.it>"), "anna@prova.it")
        // Two contacts, each address once, in the order the list returns them.
        assert(indirizzi() == listOf("Bruno Rossi <bruno@prova.it>", "Carla Bianchi <carla@prova.it>")) { indirizzi() }
    }

    // Copia in Download senza e con password, poi, dopo una "reinstallazione", ripristino dal file
    // scelto: senza password, con password sbagliata e con quella giusta.
    @Test fun copiaeripristinoaccount() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val conto = server.contofnz("anna@prova.it")
        // One setting saved per account (righeanteprima for this account's id) and one global
        // setting, so the restore is checked for both kinds.
        prefimpostazionifnz(app).edit().putInt(chiaveaccountfnz("righeanteprima", conto.id), 4).putString("urlcrealink", "http://127.0.0.1/link").commit()
        // La cartella Download (MediaStore) che la macchina non ha: i file scritti restano qui.
        val scritti = HashMap<Int, ByteArrayOutputStream>()
        // Captures in scritti the bytes written to the Download entries ending in 1 and 2, the
        // first and the second saved file.
        for (n in 1..2) shadowOf(app.contentResolver).registerOutputStreamSupplier(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "$n")) { ByteArrayOutputStream().also { scritti[n] = it } }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Goes straight to the Settings screen on the UI thread instead of navigating through
        // menus.
        regola.runOnUiThread { vaifnz(Schermata.Impostazioni) }
        regola.onNodeWithText("COPIA ACCOUNT").performScrollTo().performClick()
        regola.onNodeWithText("Salva dati account").performScrollTo().performClick()
        // First save, with no password: file 1.
        attendifnz("Dati degli account salvati in Download", true)
        regola.onNode(hasSetTextAction() and hasText("Password di salvataggio (facoltativa)")).performTextInput("chiave1")
        regola.onNode(hasSetTextAction() and hasText("Conferma password di salvataggio")).performTextInput("chiave2")
        regola.onNodeWithText("Salva dati account").performScrollTo().performClick()
        // Different password and confirmation block the save.
        regola.onNodeWithText("Le due password non coincidono.").assertExists()
        regola.onNode(hasSetTextAction() and hasText("Conferma password di salvataggio")).performTextReplacement("chiave1")
        regola.onNodeWithText("Salva dati account").performScrollTo().performClick()
        // Second save, protected with "chiave1": done when two files are captured and the success
        // message is shown.
        regola.waitUntil(20_000) { scritti.size == 2 && regola.onAllNodes(hasText("Dati degli account salvati", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Copies the captured bytes to copia1.json and copia2.json so that they can be picked
        // later as real files.
        val file = (1..2).map { n -> File(app.filesDir, "copia$n.json").also { it.writeBytes(scritti[n]!!.toByteArray()) } }
        // Neither file holds the account password ("segreta") as plain text.
        assert(!file[0].readText().contains("segreta") && !file[1].readText().contains("segreta"))

        // Reinstallazione: niente conti, niente impostazioni.
        eliminacontofnz(archiviofnz(), conto.id)
        // Removing the account and clearing the settings leaves the app as if newly installed.
        prefimpostazionifnz(app).edit().clear().commit()
        regola.onNodeWithText("Ripristina da file").performScrollTo().performClick()
        // A file holding only "{" is not valid JSON and must be refused with a message.
        sceglifilefnz(scenario, File(app.filesDir, "rotto.json").also { it.writeText("{") })
        attendifnz("File non valido o danneggiato.")
        regola.onNodeWithText("Ripristina da file").performScrollTo().performClick()
        sceglifilefnz(scenario, file[0])
        // The file without a password restores at once, without asking for one.
        attendifnz("Ripristinati 1 account con le loro impostazioni.")
        val ripristinato = elencacontifnz(archiviofnz()).single()
        assert(ripristinato.indirizzo == "anna@prova.it" && passwordcontofnz(ripristinato) == "segreta")
        // The setting comes back under the restored account's id, which may differ from the
        // deleted one, and keeps the value 4.
        assert(prefimpostazionifnz(app).getInt(chiaveaccountfnz("righeanteprima", ripristinato.id), 0) == 4)
        // The global setting is restored into the live variable glourlcrealink too, not only into
        // the preferences.
        assert(glourlcrealink == "http://127.0.0.1/link")

        regola.onNodeWithText("Ripristina da file").performScrollTo().performClick()
        sceglifilefnz(scenario, file[1])
        // The second file asks for a password before restoring.
        attendifnz("Il file e' protetto da password.")
        regola.onNode(hasSetTextAction() and hasText("Password")).performTextInput("sbagliata")
        regola.onNodeWithText("Ripristina").performClick()
        // A wrong password gives an error and restores nothing.
        attendifnz("Password errata o file danneggiato.")
        regola.onNodeWithText("Ripristina da file").performScrollTo().performClick()
        sceglifilefnz(scenario, file[1])
        attendifnz("Il file e' protetto da password.")
        regola.onNode(hasSetTextAction() and hasText("Password")).performTextInput("chiave1")
        regola.onNodeWithText("Ripristina").performClick()
        attendifnz("Ripristinati 1 account con le loro impostazioni.")
        // Restoring the same account again still leaves a single account.
        assert(elencacontifnz(archiviofnz()).size == 1)
        scenario.close()
    }

    // Due mail scelte nella lista vanno alla stampa come un documento; una mail aperta si stampa
    // col suo oggetto come nome.
    @Config(shadows = [StampanteProva::class, VistaWebProva::class])
    @Test fun stampaunaopiumail() {
        // lavori is static and would keep jobs from other tests; glovistastampa is cleared so that
        // the wait below sees only the view made for this print.
        StampanteProva.lavori.clear()
        glovistastampa = null
        server.contofnz("anna@prova.it")
        // The '<' and '>' in the subject check that it is HTML-escaped in the printed page.
        server.consegnafnz("bruno@prova.it", "anna@prova.it", "Prima <mail>", "Testo uno")
        server.consegnafnz("carla@prova.it", "anna@prova.it", "Seconda", "Testo due")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        regola.waitUntil(20_000) { regola.onAllNodes(hasText("Posta in arrivo")).fetchSemanticsNodes().isNotEmpty() && !glosincronizzazioneattiva }
        regola.onNodeWithText("Posta in arrivo").performClick()
        // A long press starts selection with the first mail; a plain tap then adds the second.
        regola.onNodeWithText("Prima <mail>", substring = true).performTouchInput { longClick() }
        regola.onNodeWithText("Seconda", substring = true).performClick()
        regola.onNodeWithText("Altre azioni").performClick()
        regola.onNodeWithText("Stampa").performClick()
        // La pagina caricata nella WebView: il sostituto di Robolectric non la disegna, la finisce il test.
        regola.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); glovistastampa != null }
        val html = shadowOf(glovistastampa).lastLoadDataWithBaseURL.data
        // The page has the escaped subject, the second mail's body and an element with class
        // "nuovapagina" between the mails.
        assert(html.contains("Prima &lt;mail&gt;") && html.contains("Testo due") && html.contains("class=\"nuovapagina\"")) { html }
        // Calls the page-finished callback by hand; only after it does the app send the job to
        // print.
        regola.runOnUiThread { shadowOf(glovistastampa).webViewClient.onPageFinished(glovistastampa, null) }
        regola.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); StampanteProva.lavori.isNotEmpty() }
        // Exactly one job; its name counts the two mails and matches the name the adapter was
        // built with.
        assert(StampanteProva.lavori.single().let { it.first == "DortaLinMail - 2 mail" && it.second.toString() == "adattatore DortaLinMail - 2 mail" }) { StampanteProva.lavori }
        // Una mail aperta con gli header completi: menu Altro, Stampa; il lavoro prende il nome
        // dall'oggetto e il documento porta gli header scaricati dal server.
        glovistastampa = null
        // Leaves selection mode.
        regola.onNodeWithText("Annulla").performClick()
        regola.onNodeWithText("Seconda", substring = true).performClick()
        regola.onNodeWithText("SECONDA").performClick()
        regola.onNodeWithText("Mostra header completi").performClick()
        regola.onNodeWithText("Altro").performClick()
        regola.onNodeWithText("Stampa").performClick()
        regola.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); glovistastampa != null }
        // Only the opened mail is printed, with the full headers from the server in a pre block of
        // class "hdr".
        shadowOf(glovistastampa).lastLoadDataWithBaseURL.data.let { assert(!it.contains("Testo uno") && it.contains("<pre class=\"hdr\">") && it.contains("Subject: Seconda")) { it } }
        regola.runOnUiThread { shadowOf(glovistastampa).webViewClient.onPageFinished(glovistastampa, null) }
        // The second job is added to the list after the first.
        regola.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); StampanteProva.lavori.size == 2 }
        // A single mail's job is named after its subject.
        assert(StampanteProva.lavori[1].first == "Seconda") { StampanteProva.lavori }
        scenario.close()
    }
}
