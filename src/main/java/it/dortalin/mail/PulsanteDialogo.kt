package it.dortalin.mail

/** Un pulsante da mostrare in un dialogo. */
class PulsanteDialogo(
    var testo: String,
    var ruolo: String,
    var azione: () -> Unit
)
