/*
 * Mutable record whose four fields default to zero or an empty string.
 */
package it.dortalin.mail

class BozzaDb(
    var id: Long = 0,
    var contoid: Long = 0,
    var dati: String = "",
    var modificata: Long = 0L
)
