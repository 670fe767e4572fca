/*
 * Supplies fixed slot content for the contacts screen as top-level composable lambdas. Some are
 * plain Text labels for the title, hint and field names. The others are RowScope rows that pair a
 * shared icon function with text, so they can only be passed to slots that run inside a Row. The
 * shared colour values are read each time a lambda is composed, not when it is created.
 */
package it.dortalin.mail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * A top-level val is created once, so every slot that receives one of these lambdas gets the same
 * instance on each recomposition.
 */
internal val contactsTitle: @Composable () -> Unit = {
      Text(
        text = "Rubrica",
      )
    }

/**
 * As in newContactRow, the leading space in " Indietro" is the only gap between the 16dp back icon
 * and the text.
 */
internal val contactsBackButtonRow: @Composable RowScope.() -> Unit = {
          iconaindietrofnz(
            dimensione = 16.dp,
            colore = glocoloretesto,
          )
          Text(
            text = " Indietro",
          )
        }

internal val searchHint: @Composable () -> Unit = {
                Text(
                  text = "Cerca nome o indirizzo",
                )
              }

/**
 * The leading space in " Nuovo contatto" is the only gap between the 18dp icon and the text.
 */
internal val newContactRow: @Composable RowScope.() -> Unit = {
                iconapiufnz(
                  dimensione = 18.dp,
                  colore = glocoloretesto,
                )
                Text(
                  text = " Nuovo contatto",
                )
              }

internal val editLabel: @Composable RowScope.() -> Unit = {
                  Text(
                    text = "Modifica",
                  )
                }

/**
 * Holds only the icon, tinted with glocoloreerrore, and no text.
 */
internal val deleteIconRow: @Composable RowScope.() -> Unit = {
          iconacestinofnz(
            dimensione = 18.dp,
            colore = glocoloreerrore,
          )
        }

internal val nameLabel: @Composable () -> Unit = {
            Text(
              text = "Nome (facoltativo)",
            )
          }

internal val addressLabel: @Composable () -> Unit = {
            Text(
              text = "Indirizzo",
            )
          }
