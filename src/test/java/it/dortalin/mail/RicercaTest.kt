/*
 * Drives the search screen end to end under Robolectric against a local test mail server. Mails
 * are delivered on the server and the app is launched and synced. The test then fills the search
 * form, reads result counts from the list and checks the local archive through cercaidlocalefnz.
 * The helpers share the compose rule: cercafnz reopens and submits the form and waits on
 * gloricercainesecuzione, vedifnz scrolls the list to a text, and esportafnz answers the system
 * file picker. The third test fills the archive directly and checks the cleanup done at startup,
 * by age and by space.
 */
package it.dortalin.mail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// La ricerca (issue #7, #10): sul telefono per voci e mittente in AND/OR, sul server con salvataggio
// di cio' che manca, l'arresto con "Ferma", l'esportazione CSV/SQLite; la pulizia d'archivio all'avvio.
@RunWith(RobolectricTestRunner::class)
class RicercaTest {
    /**
     * The rule starts empty because each test launches MainActivity itself through
     * ActivityScenario.
     */
    @get:Rule val regola = createEmptyComposeRule()
    lateinit var server: ServerPostaProva
    lateinit var app: Context
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000, so 100 * giorno puts a mail 100 days
     * in the past.
     */
    val giorno = 24L * 3600L * 1000L

    /**
     * preparaapptestfnz returns the app context that later builds export file paths; the search
     * globals are reset after the server is up, so every test starts from the default filters and
     * limits.
     */
    @Before fun prepara() {
        app = preparaapptestfnz()
        server = ServerPostaProva()
        azzerafnz()
    }

    /**
     * Stops the test server and resets the globals again, so settings changed by this test do not
     * reach the next one.
     */
    @After fun chiudi() {
        server.fermafnz()
        azzerafnz()
    }

    /** I filtri salvati della ricerca e le impostazioni che i test cambiano, come all'avvio. */
    private fun azzerafnz() {
        // Empty text and sender, AND operator and mode 0 are the form's starting state;
        // glostatoricercasalvato false means no saved search is restored.
        glostatoricercasalvato = false; gloricercatesto = ""; gloricercamittente = ""; gloricercaoperatoreor = false; gloricercamodo = 0
        // 90 days, 500 MB and 3 connection attempts are the values the cleanup test overrides;
        // they are restored here for the other tests.
        glogiornicopialocale = 90; glombmassimilocali = 500; glotentativiconnessione = 3
    }

    /**
     * Reads the ids of the archived mails matching testo; with the default empty text it returns
     * every local mail, which is how the tests count what is stored.
     */
    private fun localifnz(testo: String = "") = cercaidlocalefnz(archiviofnz(), testo, 0, 0, "", 0, false, false)

    /** L'elenco della schermata di ricerca, che compone solo le voci in vista. */
    private fun vedifnz(testo: String) = regola.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(testo, substring = true))

    /** Riapre il modulo se chiuso, scrive voci e mittente, preme Cerca e attende la fine. */
    private fun cercafnz(testo: String, mittente: String = "") {
        // Scrolls back to the top first, because the form sits at index 0 of the list and the
        // results push it out of view.
        regola.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // After a search the form collapses behind "Modifica ricerca"; the button is clicked only
        // when it exists, so the helper also works on the first search.
        if (regola.onAllNodes(hasText("Modifica ricerca")).fetchSemanticsNodes().isNotEmpty()) regola.onNodeWithText("Modifica ricerca").performClick()
        // Text replacement, not input, so words from an earlier search do not stay in the field.
        regola.onNodeWithText("Testo da cercare", substring = true).performTextReplacement(testo)
        // The sender is always written too, so calling with the default "" clears a sender filter
        // left by the previous search.
        regola.onNodeWithText("Mittente", substring = true).performTextReplacement(mittente)
        regola.onNodeWithText("Cerca").performScrollTo().performClick()
        // The search runs in the background; the wait ends when gloricercainesecuzione turns
        // false, with a 30 s limit.
        regola.waitUntil(30_000) { !gloricercainesecuzione }
    }

    /** Il selettore di documenti del sistema risponde con un file dell'app. */
    private fun esportafnz(scenario: ActivityScenario<MainActivity>, pulsante: String, file: File) {
        // Brings the button into composition before it is looked up by text.
        vedifnz(pulsante)
        regola.onNodeWithText(pulsante).performScrollTo().performClick()
        scenario.onActivity { a ->
            val richiesta = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(richiesta.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // Waits up to 10 s until a node with the button's text is present again before the file is
        // read.
        regola.waitUntil(10_000) { regola.onAllNodes(hasText(pulsante)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun ricercalocaleeonlineconesportazione() {
        server.contofnz("anna@localhost")
        server.consegnafnz("mario@localhost", "anna@localhost", "alfa riunione", "primo")
        server.consegnafnz("luigi@localhost", "anna@localhost", "beta", "secondo")
        server.consegnafnz("luigi@localhost", "anna@localhost", "gamma riunione", "terzo")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Sync is done when all three delivered mails are local and glosincronizzazioneattiva is
        // false; searching earlier would count a partial archive.
        regola.waitUntil(20_000) { localifnz().size == 3 && !glosincronizzazioneattiva }
        // Opens the search screen from the main screen.
        regola.onNodeWithText("Cerca").performClick()
        // Sul telefono: tutte le voci, poi voci e mittente, poi una qualsiasi delle voci.
        cercafnz("riunione")
        vedifnz("2 risultati")
        vedifnz("alfa riunione")
        vedifnz("gamma riunione")
        cercafnz("riunione", "luigi")
        vedifnz("1 risultati")
        vedifnz("gamma riunione")
        // Back to the top of the list, where the collapsed form offers "Modifica ricerca".
        regola.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        regola.onNodeWithText("Modifica ricerca").performClick()
        // The first toggle switches the operator to OR: "alfa beta" then matches "alfa riunione"
        // and "beta", 2 results, where AND would match none.
        regola.onAllNodes(isToggleable())[0].performClick()
        cercafnz("alfa beta")
        vedifnz("2 risultati")
        vedifnz("beta")
        // Sul server: la mail arrivata dopo la sincronizzazione viene trovata e salvata.
        server.consegnafnz("mario@localhost", "anna@localhost", "delta riunione", "quarto")
        // The new mail exists only on the server, so the local archive has no "delta" yet.
        assertEquals(0, localifnz("delta").size)
        regola.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        regola.onNodeWithText("Modifica ricerca").performClick()
        // The same toggle pressed again brings the operator back from OR, so the single word
        // "riunione" is searched as before.
        regola.onAllNodes(isToggleable())[0].performClick()
        // Opens the location menu, whose current value is "Sul telefono", and picks the server.
        regola.onNodeWithText("Sul telefono").performScrollTo().performClick()
        regola.onNodeWithText("Sul server").performClick()
        cercafnz("riunione")
        // gloricercaesito holds the outcome of the last search; "completata" means it ran to the
        // end.
        assertEquals("completata", gloricercaesito)
        // 3 results: the two local "riunione" mails plus "delta riunione" found on the server.
        vedifnz("3 risultati")
        // The server hit was saved in the archive, so the local search now finds it.
        assertEquals(1, localifnz("delta").size)
        // Esportazione dei tre risultati.
        val csv = File(app.filesDir, "risultati.csv")
        // Both export files sit in filesDir, where the test can read them back after the picker
        // reply.
        val sqlite = File(csv.parentFile, "risultati.sqlite")
        esportafnz(scenario, "Esporta CSV", csv)
        // Trailing whitespace is dropped before splitting, so a final line break does not add an
        // empty row.
        val righe = csv.readText().trimEnd().lines()
        // One header line plus one line per result: 1 + 3 = 4.
        assertEquals(4, righe.size)
        // The header starts with a byte-order mark and uses ';' as separator.
        assertTrue(righe[0].startsWith("\uFEFFAccount;Cartella;Data;Mittente"))
        // Checks one data row: account and folder name first, then ";delta riunione;no;no;", the
        // subject followed by two fields written as "no".
        assertTrue(righe.any { it.startsWith("anna@localhost;Posta in arrivo;") && it.contains(";delta riunione;no;no;") })
        esportafnz(scenario, "Esporta SQLite", sqlite)
        // Opened read-only, only to check what the export wrote.
        val db = SQLiteDatabase.openDatabase(sqlite.path, null, SQLiteDatabase.OPEN_READONLY)
        // The export puts the results in a table named risultati; ordering by subject gives a
        // fixed list to compare.
        val c = db.rawQuery("SELECT oggetto FROM risultati ORDER BY oggetto", null)
        val oggetti = mutableListOf<String>()
        while (c.moveToNext()) oggetti.add(c.getString(0))
        c.close(); db.close()
        assertEquals(listOf("alfa riunione", "delta riunione", "gamma riunione"), oggetti)
        scenario.close()
    }

    /**
     * Checks that a server search can be stopped by the user and that a login refused by the
     * server ends the search with an error outcome.
     */
    @Test fun ricercafermataeerroredelserver() {
        server.contofnz("anna@localhost")
        // gloaggiornamento grows when an update finishes; saving its value before launch lets the
        // wait below detect the first sync.
        val prima = gloaggiornamento
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        regola.waitUntil(20_000) { gloaggiornamento > prima && !glosincronizzazioneattiva }
        // The 200 mails arrive after the sync, so they exist only on the server and the search has
        // to fetch them.
        repeat(200) { server.consegnafnz("mario@localhost", "anna@localhost", "mail $it", "testo $it") }
        // Dall'elenco della cartella la ricerca parte su quella cartella.
        regola.onNodeWithText("Posta in arrivo").performClick()
        regola.onNodeWithText("Ricerca").performClick()
        // Opened from a folder, the search is limited to that folder, shown as "account / folder"
        // in the form.
        regola.onNodeWithText("anna@localhost / Posta in arrivo").assertExists()
        regola.onNodeWithText("Sul telefono").performScrollTo().performClick()
        regola.onNodeWithText("Sul server").performClick()
        regola.onNodeWithText("Cerca").performScrollTo().performClick()
        // Pressed right after Cerca, while the server search is still running.
        regola.onNodeWithText("Ferma").performClick()
        regola.waitUntil(30_000) { !gloricercainesecuzione }
        vedifnz("Ricerca fermata")
        // Once stopped, the search can be started again.
        regola.onNodeWithText("Cerca").assertIsEnabled()
        // Fewer than 200 mails were saved, so the stop broke off the fetch before it finished.
        assertTrue(localifnz().size < 200)
        // Il server rifiuta l'accesso: la ricerca finisce e dice dell'errore.
        server.greenmail.setUser("anna@localhost", "anna@localhost", "altra")
        regola.onNodeWithText("Cerca").performScrollTo().performClick()
        regola.waitUntil(30_000) { !gloricercainesecuzione }
        // A failed search ends with gloricercaesito set to "errore" and gloricercainesecuzione
        // false, which ended the wait above.
        assertEquals("errore", gloricercaesito)
        vedifnz("Ricerca interrotta da un errore")
        scenario.close()
    }

    /**
     * Fills the archive directly, then launches the app twice to check the cleanup done at
     * startup: once by age, once by space.
     */
    @Test fun puliziaallavvioperetaeperspazio() {
        // Il server rifiuta l'accesso: la sincronizzazione dopo la pulizia non tocca l'archivio.
        val conto = server.contofnz("anna@localhost")
        // With the login refused, the sync that follows the cleanup cannot add mails, so the
        // archive holds only what the cleanup left.
        server.greenmail.setUser("anna@localhost", "anna@localhost", "altra")
        // One connection attempt makes the failing sync end quickly.
        glotentativiconnessione = 1
        val db = archiviofnz()
        val arrivo = salvacartellafnz(db, Cartella(0, conto.id, "INBOX", "Posta in arrivo", "INBOX"))
        val bozze = salvacartellafnz(db, Cartella(0, conto.id, "Bozze", "Bozze", "BOZZE"))
        val ora = System.currentTimeMillis()
        // Inserts a mail with subject "m" + uid into the given folder and returns its archive id.
        fun mailfnz(cartella: Long, uid: Long, data: Long) = Messaggio(contoid = conto.id, cartellaid = cartella, uid = uid, oggetto = "m$uid", dataora = data).also { inseriscimessaggiofnz(db, it) }.id
        mailfnz(arrivo, 1000, ora - 100 * giorno)
        val bozzavecchia = mailfnz(bozze, 1, ora - 100 * giorno)
        // 60 recent inbox mails, each 1 to 60 minutes old; the list runs newest first, so
        // recenti.last() is the oldest of them.
        val recenti = (1L..60L).map { mailfnz(arrivo, it, ora - it * 60_000L) }
        // Per eta' (30 giorni): va la mail vecchia, la bozza resta.
        glogiornicopialocale = 30; glombmassimilocali = 0
        var prima = gloaggiornamento
        var scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits for the startup update, which runs after the cleanup.
        regola.waitUntil(20_000) { gloaggiornamento > prima }
        // The 100-day-old inbox mail is gone, while the equally old draft stays.
        assertEquals((recenti + bozzavecchia).sorted(), localifnz().sorted())
        scenario.close()
        // Per spazio (1 MB, superato dagli allegati della piu' vecchia): vanno le 50 piu' vecchie.
        val allegati = File(app.filesDir, "allegati/${recenti.last()}").apply { mkdirs() }
        // 1,500,000 bytes, more than the 1 MB limit set below.
        File(allegati, "grande.bin").writeBytes(ByteArray(1_500_000))
        // gloavviato is reset so that the second launch runs the startup work again, cleanup
        // included.
        gloavviato = false; glombmassimilocali = 1
        prima = gloaggiornamento
        scenario = ActivityScenario.launch(MainActivity::class.java)
        regola.waitUntil(20_000) { gloaggiornamento > prima }
        // 61 mails were left (60 recent + the draft); only the 11 newest stay, so 50 are removed:
        // the draft and the 49 oldest recent mails.
        assertEquals(recenti.take(11).sorted(), localifnz().sorted())
        // Removing the oldest mail also deletes its attachment folder.
        assertTrue(!allegati.exists())
        scenario.close()
    }
}
