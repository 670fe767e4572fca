package it.dortalin.mail

/** Impostazioni predefinite (default) di un provider mail. */
class ParametriProvider(
    var nome: String = "",
    var imaphost: String = "",
    var imapporta: Int = 993,
    var imapsicurezza: String = "SSL",
    var smtphost: String = "",
    var smtpporta: Int = 465,
    var smtpsicurezza: String = "SSL",
    var salvainviata: Boolean = true,
    var istruzioni: String = ""
)
