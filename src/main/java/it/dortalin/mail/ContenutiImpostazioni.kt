/*
 * Fixed slot contents for the settings screen: the title, the back row, field labels, the ringtone
 * button text, and the copy-account and permissions sections. Each is a top-level lambda, so it is
 * created once and shared.
 */
package it.dortalin.mail

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * The title is rebuilt from titolofnz() each time this lambda composes, with the settings suffix
 * appended.
 */
internal val settingsTitle: @Composable () -> Unit = {
      Text(
        text = titolofnz() + " - Impostazioni",
      )
    }

/**
 * The leading space in " Indietro" is the only gap between the 16dp icon and the text, because the
 * row has no spacer.
 */
internal val backButtonRow: @Composable RowScope.() -> Unit = {
      iconaindietrofnz(
        dimensione = 16.dp,
        colore = glocoloretesto,
      )
      Text(
        text = " Indietro",
      )
    }

/**
 * A label slot for the service address field.
 */
internal val serviceAddressLabel: @Composable () -> Unit = {
      Text(
        text = "Indirizzo del servizio CreaLink",
      )
    }

/**
 * The escaped apostrophe prints as a plain one.
 */
internal val firmaGeneraleLabel: @Composable () -> Unit = {
      Text(
        text = "Firma generale (usata se l\'account non ha una firma propria)",
      )
    }

/**
 * A RowScope receiver, so it fits a button's content slot.
 */
internal val chooseRingtoneRow: @Composable RowScope.() -> Unit = {
      Text(
        text = "Scegli suoneria",
      )
    }

/**
 * The ColumnScope receiver lets sezionecopiaaccountfnz compose directly inside the caller's
 * Column.
 */
internal val copyAccountSection: @Composable ColumnScope.() -> Unit = {
      sezionecopiaaccountfnz()
    }

/**
 * The same pattern as the copy section, for sezionepermessifnz.
 */
internal val permissionsSection: @Composable ColumnScope.() -> Unit = {
      sezionepermessifnz()
    }
