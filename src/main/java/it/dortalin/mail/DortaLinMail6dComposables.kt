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
    iconaxfnz_1jbw_BE(tamicona = 18.dp, tint = glocoloretesto)
    Text(" Annulla")
}

private val spostaIcon: @Composable () -> Unit = {
    iconaspostafnz_1jbw_BE(tamicona = 18.dp, tint = glocoloretesto)
}

private val spostaButtonContent: @Composable RowScope.() -> Unit = {
    contenutopulsanteazionefnz_TDGSqEk(icona = spostaIcon, testo = "Sposta", gap = 4.dp)
}

private val selectSingleAccountText: @Composable () -> Unit = {
    Text("Seleziona mail di un solo account")
}

/**
 * Tinted with glocoloreerrore, unlike the other action icons, to set the delete action apart.
 */
private val eliminaIcon: @Composable () -> Unit = {
    iconacestinofnz_1jbw_BE(tamicona = 18.dp, tint = glocoloreerrore)
}

private val eliminaButtonContent: @Composable RowScope.() -> Unit = {
    contenutopulsanteazionefnz_TDGSqEk(icona = eliminaIcon, testo = "Elimina", gap = 4.dp)
}

private val stampaIcon: @Composable () -> Unit = {
    iconastampafnz_1jbw_BE(tamicona = 18.dp, tint = glocoloretesto)
}

private val stampaButtonContent: @Composable RowScope.() -> Unit = {
    contenutopulsanteazionefnz_TDGSqEk(icona = stampaIcon, testo = "Stampa", gap = 4.dp)
}

private val bustaIcon: @Composable () -> Unit = {
    iconabustafnz_1jbw_BE(tamicona = 18.dp, tint = glocoloretesto)
}

private val spamIcon: @Composable () -> Unit = {
    iconaspamfnz_1jbw_BE(tamicona = 18.dp, tint = glocoloretesto)
}

private val menuIcon: @Composable RowScope.() -> Unit = {
    iconamenufnz_1jbw_BE(tamicona = 20.dp, tint = glocoloretesto)
}

/**
 * The Small variants use 16.dp icons and a 6.dp gap, against 18.dp and 4.dp for the full-size
 * buttons.
 */
private val spostaSmallIcon: @Composable () -> Unit = {
    iconaspostafnz_1jbw_BE(tamicona = 16.dp, tint = glocoloretesto)
}

/**
 * This slot has no RowScope receiver, so the Row places icon and label side by side and centres
 * them vertically.
 */
private val spostaSmallRow: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        contenutopulsanteazionefnz_TDGSqEk(icona = spostaSmallIcon, testo = "Sposta", gap = 6.dp)
    }
}

private val eliminaSmallIcon: @Composable () -> Unit = {
    iconacestinofnz_1jbw_BE(tamicona = 16.dp, tint = glocoloreerrore)
}

private val eliminaSmallRow: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        contenutopulsanteazionefnz_TDGSqEk(icona = eliminaSmallIcon, testo = "Elimina", gap = 6.dp)
    }
}

private val stampaSmallIcon: @Composable () -> Unit = {
    iconastampafnz_1jbw_BE(tamicona = 16.dp, tint = glocoloretesto)
}

private val stampaSmallRow: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        contenutopulsanteazionefnz_TDGSqEk(icona = stampaSmallIcon, testo = "Stampa", gap = 6.dp)
    }
}

private val bustaSmallIcon: @Composable () -> Unit = {
    iconabustafnz_1jbw_BE(tamicona = 16.dp, tint = glocoloretesto)
}

private val spamSmallIcon: @Composable () -> Unit = {
    iconaspamfnz_1jbw_BE(tamicona = 16.dp, tint = glocoloretesto)
}

private val indietroButtonContent: @Composable RowScope.() -> Unit = {
    iconaindietrofnz_1jbw_BE(tamicona = 16.dp, tint = glocoloretesto)
    Text(" Indietro")
}

private val cercaIcon: @Composable RowScope.() -> Unit = {
    iconacercafnz_1jbw_BE(tamicona = 16.dp, tint = glocoloretesto)
}

private val tuttaButtonContent: @Composable RowScope.() -> Unit = {
    iconafrecciafnz_kbKKJSQ(tamicona = 16.dp, tint = glocoloretesto, rotationDegrees = 90f)
    Text(" Tutta")
}

// Background shown behind a row while it is swiped away for deletion
private val swipeDismissContent: @Composable RowScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxSize().background(glocoloreerrore).padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses glocoloretestobottone rather than glocoloretesto because it sits on the
        // glocoloreerrore fill.
        iconacestinofnz_1jbw_BE(tamicona = 22.dp, tint = glocoloretestobottone)
    }
}

private val mostraAltreButtonContent: @Composable RowScope.() -> Unit = {
    iconafrecciafnz_kbKKJSQ(tamicona = 16.dp, tint = glocoloretesto, rotationDegrees = 90f)
    Text(" Mostra altre")
}
