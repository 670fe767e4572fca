/*
 * Mutable holder pairing a label with an account id and a folder id.
 */
package it.dortalin.mail

class OpzioneAmbito(
    var etichetta: String = "",
    var contoid: Long = 0L,
    var cartellaid: Long = 0L
)
