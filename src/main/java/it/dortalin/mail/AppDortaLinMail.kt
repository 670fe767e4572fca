/*
 * At process start, runs three setup calls in order, then caches logattivofnz's result in
 * glologattivo.
 */
package it.dortalin.mail

import android.app.Application

class AppDortaLinMail : Application() {
    override fun onCreate() {
        super.onCreate()
        // registro gli errori non gestiti
        installacrashhandlerfnz()
        inizializzaappfnz(this)
        glologattivo = logattivofnz(this)
    }
}
