/*
 * Keeps a global navigation stack of Schermata values and draws its top entry with Compose. vaifnz
 * pushes, indietrofnz pops and sostituiscifnz swaps the top entry. Because glopila is a snapshot
 * state list, contenutofnz recomposes whenever these calls change it. inizializzaappfnz saves the
 * application context, then loads version, settings and archive in that order. temafnz wraps
 * content in the palette theme and background.
 */
package it.dortalin.mail

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Pila di navigazione: l'ultima schermata è quella mostrata
var glopila = mutableStateListOf<Schermata>(Schermata.Principale)
var gloavviato = false

@Suppress("FunctionName")
fun vaifnz(destinazione: Schermata) {
    glopila.add(destinazione)
}

@Suppress("FunctionName")
fun indietrofnz() {
    // Popping stops at one entry, so the stack never empties and glopila.last() in contenutofnz
    // cannot throw.
    if (glopila.size > 1) {
        glopila.removeAt(glopila.size - 1)
    }
}

@Suppress("FunctionName")
fun sostituiscifnz(destinazione: Schermata) {
    // Replacing the top means Back skips the replaced screen: [Principale, Lista] with Lettura
    // becomes [Principale, Lettura]. An empty stack just gets the entry.
    if (glopila.size > 0) {
        glopila[glopila.size - 1] = destinazione
    } else {
        glopila.add(destinazione)
    }
}

@Suppress("FunctionName")
fun inizializzaappfnz(ctx: Context) {
    // The global holds the application context rather than ctx, so it does not keep an activity
    // alive.
    gloappcontext = ctx.applicationContext
    leggiversionefnz(ctx.applicationContext)
    caricaimpostazionifnz(ctx.applicationContext)
    archiviofnz()
}

@Composable
@Suppress("FunctionName")
fun temafnz(contenuto: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = schemacoloripalettafnz()
    ) {
        Surface(color = glocoloresfondo) {
            contenuto()
        }
    }
}

@Composable
@Suppress("FunctionName")
fun contenutofnz() {
    val canGoBack = glopila.size > 1
    // At the root the handler is disabled, so the system Back falls through to its default
    // handling instead of being swallowed.
    BackHandler(enabled = canGoBack) {
        indietrofnz()
    }
    val schermata = glopila.last()
    val isImpostazioni = schermata is Schermata.Impostazioni
    Column(
        modifier = Modifier.fillMaxSize().background(glocoloresfondo),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Outside settings the box consumes the navigation-bar insets, so its content treats them
        // as handled; the footer sits below it.
        val boxModifier = if (!isImpostazioni) {
            Modifier.weight(1f).consumeWindowInsets(WindowInsets.navigationBars)
        } else {
            Modifier.weight(1f)
        }
        Box(
            modifier = boxModifier,
            contentAlignment = Alignment.TopStart
        ) {
            when (schermata) {
                is Schermata.Principale -> schermataprincipalefnz()
                is Schermata.ElencoAccount -> {
                    schermataaccountfnz(
                        onIndietro = { indietrofnz() },
                        onModificaAccount = { account -> vaifnz(Schermata.ModificaAccount(account)) }
                    )
                }
                is Schermata.Impostazioni -> schermataimpostazionifnz(onIndietro = { indietrofnz() })
                is Schermata.Manuale -> schermatamanualefnz(alindietro = { indietrofnz() })
                is Schermata.Rubrica -> schermatarubricafnz(alindietro = { indietrofnz() })
                is Schermata.Lista -> {
                    // Keying on account and folder drops remembered list state when either
                    // changes, instead of reusing it for the new folder.
                    key(schermata.contoid, schermata.cartellaid) {
                        schermatalistafnz(
                            contoid = schermata.contoid,
                            cartellaid = schermata.cartellaid
                        )
                    }
                }
                is Schermata.Lettura -> {
                    key(schermata.messaggioid) {
                        schermataletturafnz(messaggioid = schermata.messaggioid)
                    }
                }
                is Schermata.Scrivi -> {
                    // Keyed by object identity, so each new bozza instance starts a fresh editor
                    // even if its contents match the previous one.
                    key(System.identityHashCode(schermata.bozza)) {
                        schermatascrivifnz(iniziale = schermata.bozza)
                    }
                }
                is Schermata.Ricerca -> {
                    key(schermata.contoid, schermata.cartellaid) {
                        schermataricercafnz(
                            contoid = schermata.contoid,
                            cartellaid = schermata.cartellaid
                        )
                    }
                }
                is Schermata.ModificaAccount -> {
                    // The key is the Schermata instance itself, so opening the same account again
                    // still resets the form.
                    key(System.identityHashCode(schermata)) {
                        schermatanuovoaccountfnz(account = schermata.account, alfine = { indietrofnz() })
                    }
                }
            }
        }
        // Settings gets neither the footer nor the inset consumption above.
        if (!isImpostazioni) {
            piedefirmafnz()
        }
    }
}
