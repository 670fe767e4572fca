/*
 * A closed set of cases in which the singleton objects carry no data and the classes carry mutable
 * ids, a draft or an optional account, so a when over them can be exhaustive.
 */
package it.dortalin.mail

sealed class Schermata {
    object Principale : Schermata()
    class Scrivi(var bozza: Bozza) : Schermata()
    class Lettura(var messaggioid: Long) : Schermata()
    class Lista(var contoid: Long, var cartellaid: Long) : Schermata()
    object Rubrica : Schermata()
    object ElencoAccount : Schermata()
    class Ricerca(var contoid: Long, var cartellaid: Long) : Schermata()
    class ModificaAccount(var account: Account?) : Schermata()
    object Impostazioni : Schermata()
    object Manuale : Schermata()
}
