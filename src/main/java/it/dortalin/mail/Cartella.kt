/*
 * Mutable record whose fields default to zero or empty, except tipo, "ALTRO", and attivasync,
 * true.
 */
package it.dortalin.mail

class Cartella(
    var id: Long = 0,
    var contoid: Long = 0,
    var nome: String = "",
    var nomevisibile: String = "",
    var tipo: String = "ALTRO",
    var uidvalidity: Long = 0,
    var ultimouid: Long = 0,
    var attivasync: Boolean = true,
)
