package it.dortalin.mail

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// L'avvio: MainActivity con la vera AppDortaLinMail del manifest sincronizza i conti e mostra la
// schermata principale (salvata anche in target/avvio.png, da guardare).
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvvioTest {
    @get:Rule val regola = createEmptyComposeRule()
    lateinit var server: ServerPostaProva

    @Before fun prepara() {
        preparaapptestfnz()
        server = ServerPostaProva()
    }

    @After fun chiudi() = server.fermafnz()

    @Test fun avviomostracartelleconnonletteeapreelenco() {
        server.contofnz("anna@localhost")
        server.consegnafnz("bruno@localhost", "anna@localhost", "Ciao Anna", "Prima mail")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        regola.onNodeWithText("Posta in arrivo di tutti gli account").assertExists()
        // La sincronizzazione d'avvio porta la INBOX con una mail da leggere.
        regola.waitUntil(20_000) { regola.onAllNodes(hasText("Posta in arrivo")).fetchSemanticsNodes().isNotEmpty() && !glosincronizzazioneattiva }
        regola.onNodeWithText("anna").assertExists()
        scenario.onActivity { attivita ->
            val vista = attivita.window.decorView
            val immagine = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(immagine))
            File("target/avvio.png").outputStream().use { immagine.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        regola.onNodeWithText("Posta in arrivo").performClick()
        regola.waitForIdle()
        assert(glopila.last() is Schermata.Lista)
        regola.onNodeWithText("Ciao Anna").assertExists()
        scenario.close()
    }
}
