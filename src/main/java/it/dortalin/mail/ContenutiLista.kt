/*
 * Slot contents for the mail list's action buttons and swipe background. The full-size buttons
 * pass an 18dp icon lambda and a label to contenutopulsanteazionefnz with a 4dp gap. The Small
 * variants do the same at 16dp with a 6dp gap, inside their own Row. Delete icons use
 * glocoloreerrore and the others use glocoloretesto. Every lambda is a private top-level value
 * except swipeDismissContent, which is internal.
 */
package it.dortalin.mail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Held in a top-level val, so the lambda is created once and every caller gets the same instance
 * instead of a new one on each recomposition. The leading space in the label separates it from the
 * icon, since no gap is set here.
 */
private val annullaButtonContent: @Composable RowScope.() -> Unit = {
    iconaxfnz(dimensione = 18.dp, colore = glocoloretesto)
    Text(" Annulla")
}

/**
 * Passed as the icona argument, so contenutopulsanteazionefnz decides where the icon sits beside
 * the label.
 */
private val spostaIcon: @Composable () -> Unit = {
    iconaspostafnz(dimensione = 18.dp, colore = glocoloretesto)
}

/**
 * The RowScope receiver makes this a direct button content slot.
 */
private val spostaButtonContent: @Composable RowScope.() -> Unit = {
    contenutopulsanteazionefnz(icona = spostaIcon, testo = "Sposta", spaziatura = 4.dp)
}

/**
 * A text-only slot with no icon.
 */
private val selectSingleAccountText: @Composable () -> Unit = {
    Text("Seleziona mail di un solo account")
}

/**
 * Tinted with glocoloreerrore, unlike the other action icons, to set the delete action apart.
 */
private val eliminaIcon: @Composable () -> Unit = {
    iconacestinofnz(dimensione = 18.dp, colore = glocoloreerrore)
}

/**
 * The same layout as Sposta, with the red trash icon.
 */
private val eliminaButtonContent: @Composable RowScope.() -> Unit = {
    contenutopulsanteazionefnz(icona = eliminaIcon, testo = "Elimina", spaziatura = 4.dp)
}

/**
 * The print icon at the full-size 18dp.
 */
private val stampaIcon: @Composable () -> Unit = {
    iconastampafnz(dimensione = 18.dp, colore = glocoloretesto)
}

/**
 * The same helper and 4dp gap as the other full-size actions.
 */
private val stampaButtonContent: @Composable RowScope.() -> Unit = {
    contenutopulsanteazionefnz(icona = stampaIcon, testo = "Stampa", spaziatura = 4.dp)
}

/**
 * The envelope icon on its own, with no label attached.
 */
private val bustaIcon: @Composable () -> Unit = {
    iconabustafnz(dimensione = 18.dp, colore = glocoloretesto)
}

/**
 * The spam icon on its own, at the same 18dp size as the envelope.
 */
private val spamIcon: @Composable () -> Unit = {
    iconaspamfnz(dimensione = 18.dp, colore = glocoloretesto)
}

/**
 * At 20dp this is larger than the 18dp action icons, and it has no label.
 */
private val menuIcon: @Composable RowScope.() -> Unit = {
    iconamenufnz(dimensione = 20.dp, colore = glocoloretesto)
}

/**
 * The Small variants use 16.dp icons and a 6.dp gap, against 18.dp and 4.dp for the full-size
 * buttons.
 */
private val spostaSmallIcon: @Composable () -> Unit = {
    iconaspostafnz(dimensione = 16.dp, colore = glocoloretesto)
}

/**
 * This slot has no RowScope receiver, so the Row places icon and label side by side and centres
 * them vertically.
 */
private val spostaSmallRow: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The Row is needed because this slot has no RowScope receiver.
        contenutopulsanteazionefnz(icona = spostaSmallIcon, testo = "Sposta", spaziatura = 6.dp)
    }
}

private val eliminaSmallIcon: @Composable () -> Unit = {
    iconacestinofnz(dimensione = 16.dp, colore = glocoloreerrore)
}

private val eliminaSmallRow: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The same Row wrapper as spostaSmallRow, with the smaller red trash icon.
        contenutopulsanteazionefnz(icona = eliminaSmallIcon, testo = "Elimina", spaziatura = 6.dp)
    }
}

private val stampaSmallIcon: @Composable () -> Unit = {
    iconastampafnz(dimensione = 16.dp, colore = glocoloretesto)
}

private val stampaSmallRow: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The same wrapper pattern, with the 16dp print icon.
        contenutopulsanteazionefnz(icona = stampaSmallIcon, testo = "Stampa", spaziatura = 6.dp)
    }
}

/**
 * The 16dp version of the envelope icon.
 */
private val bustaSmallIcon: @Composable () -> Unit = {
    iconabustafnz(dimensione = 16.dp, colore = glocoloretesto)
}

/**
 * The 16dp version of the spam icon.
 */
private val spamSmallIcon: @Composable () -> Unit = {
    iconaspamfnz(dimensione = 16.dp, colore = glocoloretesto)
}

/**
 * The leading space in " Indietro" is the only gap after the icon.
 */
private val indietroButtonContent: @Composable RowScope.() -> Unit = {
    iconaindietrofnz(dimensione = 16.dp, colore = glocoloretesto)
    Text(" Indietro")
}

/**
 * An icon-only slot, with no label.
 */
private val cercaIcon: @Composable RowScope.() -> Unit = {
    iconacercafnz(dimensione = 16.dp, colore = glocoloretesto)
}

/**
 * angologradi = 90f rotates the arrow icon by 90 degrees.
 */
private val tuttaButtonContent: @Composable RowScope.() -> Unit = {
    iconafrecciafnz(dimensione = 16.dp, colore = glocoloretesto, angologradi = 90f)
    Text(" Tutta")
}

// Background shown behind a row while it is swiped away for deletion
internal val swipeDismissContent: @Composable RowScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxSize().background(glocoloreerrore).padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses glocoloretestobottone rather than glocoloretesto because it sits on the
        // glocoloreerrore fill.
        iconacestinofnz(dimensione = 22.dp, colore = glocoloretestobottone)
    }
}

/**
 * Uses the same rotated arrow as " Tutta", with a different label.
 */
private val mostraAltreButtonContent: @Composable RowScope.() -> Unit = {
    iconafrecciafnz(dimensione = 16.dp, colore = glocoloretesto, angologradi = 90f)
    Text(" Mostra altre")
}
