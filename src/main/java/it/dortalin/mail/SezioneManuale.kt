/*
 * Holds a mutable title and body text pair.
 */
package it.dortalin.mail

class SezioneManuale(var titolo: String, var testo: String)
