package it.dortalin.mail

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.net.MailTo
import kotlinx.coroutines.launch

/**
 * Punto d'ingresso della app: l'activity decide lo stato iniziale, reagisce agli intenti in ingresso
 * e mostra il tema con il contenuto (`temafnz { contenutofnz() }`).
 */
class MainActivity : ComponentActivity() {

    // Il salvataggio dello stato serve quando Android ricrea l'activity, per esempio alla rotazione.
    override fun onCreate(statosalvato: Bundle?) {
        super.onCreate(statosalvato)
        // Se non siamo la radice del task ed e' un avvio da lanciatore, l'app e' gia' aperta:
        // questa istanza si chiude. Le istanze aperte da altri intenti restano.
        if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intent.action == Intent.ACTION_MAIN
        ) {
            Toast.makeText(this, "DortaLinMail e' gia' in esecuzione.",
                Toast.LENGTH_SHORT).show()
            // The return skips startup and setContent for this duplicate instance.
            finish()
            return
        }
        inizializzaappfnz(this)
        // Startup work runs only while gloavviato is false, so recreating the activity does not
        // repeat it.
        if (!gloavviato) {
            gloavviato = true
            // Ricarica il servizio delle notifiche.
            ricaricaservizionotifichefnz(this)
            // Pulizia archivio, backfill e sync girano in sequenza sullo scope applicativo.
            gloambito.launch {
                pulisciarchiviofnz(archiviofnz(), glogiornicopialocale, glombmassimilocali)
                // Riempie la rubrica locale, solo se necessario.
                avviabackfillrubricasenecessariofnz()
                // Accounts are synced one after another, only after cleanup and backfill have
                // finished.
                elencacontifnz(archiviofnz()).forEach { sincronizzaaccountfnz(it.id) }
            }
        }
        // Se l'app viene aperta da un intento (per esempio un mailto), lo mostriamo subito; ricreata
        // (rotazione), l'intento e' gia' stato gestito.
        if (statosalvato == null) gestisciintentofnz(intent)
        setContent {
            ContenutiApp.temaLambda()
        }
    }

    // Contatore dei ritorni in primo piano.
    override fun onResume() {
        super.onResume()
        glocontatorerisume++
    }

    // Serve quando una seconda app invia un intenti a un'activity gia' aperta.
    override fun onNewIntent(intento: Intent) {
        super.onNewIntent(intento)
        // Without this, `intent` would keep returning the intent that first started the activity.
        intent = intento
        gestisciintentofnz(intento)
    }

    // Gli intenti esterni vengono validati prima di aprire la schermata, quindi i link imperfetti non arrivano alla UI.
    private fun gestisciintentofnz(intento: Intent?) {
        if (intento == null) return

        val data = intento.data
        // Ritorno dall'OAuth Microsoft: il codice arriva su un deep link.
        if (intento.action == Intent.ACTION_VIEW && data?.scheme == "it.dortalin.mail"
            && data.host == "oauth2redirect") {
            val statoArrivato = data.getQueryParameter("state") ?: ""
            val codice = data.getQueryParameter("code") ?: ""
            // A missing state leaves the stored code untouched. A state that differs from
            // glooauthmsstatoatteso is rejected before the code is read.
            if (statoArrivato.isNotEmpty()) {
                // Scarta i ritorni stantii (un link vecchio o riusato).
                if (statoArrivato != glooauthmsstatoatteso) return
                if (codice.isNotEmpty()) glooauthmscodice = codice
            }
            return
        }

        val contisalvati = elencacontifnz(archiviofnz())
        when {
            intento.action == gloazioneapri -> {
                // 0L is the default when the extra is absent, so id 0 means "no message" and
                // nothing is opened.
                val messaggioid = intento.getLongExtra(gloextramessaggio, 0L)
                if (messaggioid != 0L) {
                    // L'intento è inteso come flusso guidato: ripuliamo lo stack prima di aprire il nuovo percorso.
                    while (glopila.size > 1) glopila.removeAt(glopila.size - 1)
                    vaifnz(Schermata.Lettura(messaggioid))
                }
            }
            // Order matters here: the notification "open" action is handled even with no accounts,
            // but sharing and mailto need one because they call first() on the list. With no saved
            // account those intents are dropped.
            contisalvati.isEmpty() -> Unit
            intento.action == Intent.ACTION_SEND || intento.action == Intent.ACTION_SEND_MULTIPLE -> {
                // If the compose screen is on top with an open draft, shared files go into that
                // draft and the text is handed over through glotestoinarrivo. Otherwise a new
                // draft is opened.
                val scriviAperto = glopila.last() is Schermata.Scrivi && globozzaaperta != null

                val testo = intento.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
                val oggetto = intento.getStringExtra(Intent.EXTRA_SUBJECT).orEmpty()
                
                val uris = mutableListOf<Uri>()
                if (intento.action == Intent.ACTION_SEND) {
                    @Suppress("DEPRECATION")
                    val extra = intento.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                    extra?.let { uris.add(it) }
                } else {
                    @Suppress("DEPRECATION")
                    val extra = intento.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                    if (extra != null) uris.addAll(extra)
                }

                if (scriviAperto) {
                    val bozza = globozzaaperta
                    if (bozza != null && uris.isNotEmpty()) {
                        aggiungiurifnz(this, bozza, uris)
                    }
                    if (testo.isNotEmpty()) glotestoinarrivo = testo
                } else {
                    val nuovaBozza = nuovabozzafnz(contisalvati.first().id)
                    if (testo.isNotEmpty()) {
                        // Shared text goes before whatever nuovabozzafnz already put in the body.
                        nuovaBozza.testo = testo + nuovaBozza.testo
                    }
                    if (oggetto.isNotEmpty()) nuovaBozza.oggetto = oggetto
                    uris.forEach { nuovaBozza.codaesterna.add(leggiinfofilefnz(this, it)) }
                    vaifnz(Schermata.Scrivi(nuovaBozza))
                }
            }
            intento.action == Intent.ACTION_SENDTO || intento.action == Intent.ACTION_VIEW -> {
                val mailto = intento.data
                if (mailto?.scheme == "mailto") {
                    try {
                        // The scheme is already checked as "mailto"; any remaining parse failure
                        // ends in the catch.
                        val dati = MailTo.parse(mailto.toString())
                        val bozza = nuovabozzafnz(contisalvati.first().id)
                        bozza.a = dati.to.orEmpty()
                        bozza.cc = dati.cc.orEmpty()
                        bozza.oggetto = dati.subject.orEmpty()
                        dati.body?.takeIf { it.isNotEmpty() }?.let { bozza.testo = it + bozza.testo }
                        vaifnz(Schermata.Scrivi(bozza))
                    } catch (errore: Exception) {
                        // Un mailto malformato non deve far crashare l'app, ma non e' bene ignorarlo in silenzio.
                        registralogfnz("gestisciintentofnz", "mailto", "errore", errore.javaClass.simpleName)
                    }
                }
            }
        }
    }
}
