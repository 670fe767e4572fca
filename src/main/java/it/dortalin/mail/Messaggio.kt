package it.dortalin.mail

// Rappresenta un messaggio posta con tutti i dati utili per lista e lettura.
class Messaggio(
    var id: Long = 0,
    var contoid: Long = 0,
    var cartellaid: Long = 0,
    var uid: Long = 0,
    var messageid: String = "",
    var mittente: String = "",
    var destinatari: String = "",
    var cc: String = "",
    var oggetto: String = "",
    var dataora: Long = 0,
    var letto: Boolean = false,
    var contrassegnato: Boolean = false,
    var conallegati: Boolean = false,
    var anteprima: String = "",
    var corpotesto: String = "",
    var corpohtml: String = "",
    var scaricato: Boolean = false,
    var dimensione: Long = 0
)
