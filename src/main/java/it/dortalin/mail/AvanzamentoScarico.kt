package it.dortalin.mail

// Stato di avanzamento dello scarico della posta.
class AvanzamentoScarico(
    var incorso: Boolean = false,
    var contoid: Long = 0L,     // conto a cui si riferisce
    var cartella: String = "",
    var fase: String = "",
    var scaricati: Int = 0,
    var daScaricare: Int = 0
)
