/*
 * Pairs a list of Messaggio values with a primasync flag; no defaults.
 */
package it.dortalin.mail

class EsitoSync(var nuovi: List<Messaggio>, var primasync: Boolean)
