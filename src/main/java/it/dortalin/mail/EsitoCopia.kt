/*
 * Result holder that defaults to riuscito false with an empty messaggio.
 */
package it.dortalin.mail

class EsitoCopia(var riuscito: Boolean = false, var messaggio: String = "")
