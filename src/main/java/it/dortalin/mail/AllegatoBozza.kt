package it.dortalin.mail

// allegato di una bozza in composizione
class AllegatoBozza(
    var uri: String = "",
    var nome: String = "",
    var mime: String = "",
    var dimensione: Long = 0L
)
