/*
 * Holds the editable fields of a draft as mutable properties, plus three Compose snapshot state
 * lists whose changes recompose any composable reading them.
 */
package it.dortalin.mail

import androidx.compose.runtime.mutableStateListOf

class Bozza(
    var id: Long = 0,
    var contoid: Long = 0,
    var a: String = "",
    var cc: String = "",
    var ccn: String = "",
    var oggetto: String = "",
    var testo: String = "",
    var inrispostaa: String = "",
    var riferimenti: String = "",
    var allegatidaoriginale: Long = 0,
) {
    /**
     * Each list starts empty for every new instance and is not set by the constructor.
     */
    var allegati = mutableStateListOf<AllegatoBozza>()
    var inattesalink = mutableStateListOf<String>()
    var codaesterna = mutableStateListOf<AllegatoBozza>()
}
