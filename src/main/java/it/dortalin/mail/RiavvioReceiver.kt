/*
 * Broadcast receiver that, on each broadcast, stores the application context in a global and then
 * calls three setup functions in a fixed order.
 */
package it.dortalin.mail

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RiavvioReceiver : BroadcastReceiver() {

    override fun onReceive(contesto: Context, intento: Intent) {
        gloappcontext = contesto.applicationContext
        caricaimpostazionifnz(contesto.applicationContext)
        controllaservizioattivofnz(contesto.applicationContext)
        pianificasorveglianzaserviziofnz(contesto.applicationContext)
    }
}
