package it.dortalin.mail

// Conto di posta, corrisponde a una riga della tabella "conti".
class Account(
    var id: Long = 0L,
    var nome: String = "",
    var indirizzo: String = "",
    var imaphost: String = "",
    var imapporta: Int = 993,
    var imapsicurezza: String = "SSL",
    var smtphost: String = "",
    var smtpporta: Int = 465,
    var smtpsicurezza: String = "SSL",
    var utente: String = "",
    var passwordcifrata: String = "",
    var firma: String = "",
    var notifiche: Int = 1,
    var limiteallegati: Long = 0L,
    var salvainviata: Boolean = true,
    var suoneriauri: String = "",        // suoneria per gli avvisi di questo conto
    var colore: Int = 0,                 // colore identificativo del conto
    var sincronizzatuttecartelle: Boolean = true,
    var tipoaccesso: String = "password",
    var tokenaccessocifrato: String = "",     // token di accesso, cifrato
    var tokenrefreshcifrato: String = "",     // token di rinnovo, cifrato
    var tokenscadenza: Long = 0L      // quando scade il token di accesso
)
