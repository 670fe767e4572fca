/*
 * Resets the app's shared state for each test and runs a local GreenMail server with IMAPS and
 * SMTPS for real mail traffic. preparaapptestfnz comes first, since contofnz saves accounts
 * through archiviofnz. Each account uses the same address and password on the server and in the
 * app, and consegnafnz fills that user's inbox.
 */
package it.dortalin.mail

import android.content.Context
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.util.Date
import java.util.Properties
import org.robolectric.util.ReflectionHelpers

// Aiuti comuni dei test: l'app com'e' all'avvio, un server IMAPS + SMTPS su 127.0.0.1, conti di prova.

/** Globali di processo riportati come all'avvio; ogni test Robolectric ha cartelle dati nuove. */
fun preparaapptestfnz(): Context {
    // Installed before inizializzaappfnz, so any key work during start-up finds an AndroidKeyStore
    // provider.
    installaandroidkeystorefnz()
    val app = ApplicationProvider.getApplicationContext<Context>()
    // The previous test's archive is closed before being dropped, so nothing stays open on the old
    // data folder.
    gloarchivio?.close()
    gloarchivio = null
    glopila.clear()
    glopila.add(Schermata.Principale)
    gloavviato = false
    globozzaaperta = null
    // Il FileProvider tiene in un campo statico le radici della cartella dati del test precedente.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    inizializzaappfnz(app)
    return app
}

/** Server di posta reale (GreenMail) con porte scelte dal sistema, letti poi da imaps/smtps. */
class ServerPostaProva {
    /**
     * Port 0 lets the system pick free ports; contofnz reads the real ones back from
     * greenmail.imaps and greenmail.smtps.
     */
    val greenmail = GreenMail(arrayOf(ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
        ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS))).also { it.start() }

    /** Utente del server e conto dell'app che punta a lui (host localhost, TLS implicito). */
    fun contofnz(indirizzo: String, password: String = "segreta", notifiche: Int = 0): Account {
        // The login is the address itself, matching utente in the Account, so the app logs in with
        // the same password.
        greenmail.setUser(indirizzo, indirizzo, password)
        val conto = Account(nome = indirizzo.substringBefore('@'), indirizzo = indirizzo,
            imaphost = "localhost", imapporta = greenmail.imaps.port, smtphost = "localhost",
            smtpporta = greenmail.smtps.port, utente = indirizzo, passwordcifrata = cifrafnz(password),
            notifiche = notifiche)
        salvacontofnz(archiviofnz(), conto)
        return conto
    }

    /** Consegna una mail nella INBOX di destinatario, come arriverebbe da fuori. */
    fun consegnafnz(mittente: String, destinatario: String, oggetto: String, testo: String, data: Date = Date()) {
        val m = MimeMessage(Session.getInstance(Properties()))
        m.setFrom(InternetAddress(mittente))
        m.setRecipients(Message.RecipientType.TO, destinatario)
        m.subject = oggetto
        m.sentDate = data
        m.setText(testo)
        m.saveChanges()
        // getUser finds the user only if contofnz has already created the recipient.
        greenmail.userManager.getUser(destinatario).deliver(m)
    }

    fun fermafnz() = greenmail.stop()
}
