package it.dortalin.mail

// Una voce dell'elenco permessi.
class VocePermesso(
    var id: String,
    var etichetta: String,
    var nota: String,
    var notafissa: String,
    var stato: Int,
    var necessario: Boolean,
    var haazione: Boolean
)
