package it.dortalin.mail

/**
 * One row of the allegati table; deleted along with its message.
 */
class Allegato(
    var id: Long = 0L,
    var messaggioid: Long = 0L,
    var nome: String = "",
    var tipomime: String = "",
    var dimensione: Long = 0L,
    var percorsoparte: String = "",      // percorso della parte nel messaggio
    var percorsolocale: String = ""      // percorso locale del file scaricato
)
