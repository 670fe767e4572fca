/*
 * Mutable accumulator for plain text, HTML, attachments and a string-to-string image map.
 */
package it.dortalin.mail

class RaccoltaCorpo { var testo = StringBuilder(); var html = StringBuilder(); var allegati = ArrayList<Allegato>(); var immagini = HashMap<String, String>() }
