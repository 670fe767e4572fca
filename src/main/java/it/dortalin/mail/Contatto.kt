/*
 * Mutable record; provenienza defaults to "locale", other fields to zero or empty.
 */
package it.dortalin.mail

class Contatto(
    var id: Long = 0,
    var indirizzo: String = "",
    var nome: String = "",
    var provenienza: String = "locale",
    var ultimouso: Long = 0,
)
