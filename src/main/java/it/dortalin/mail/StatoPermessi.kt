package it.dortalin.mail

// Stato riassuntivo dei permessi
class StatoPermessi(
    var tuttoverde: Boolean,
    var mancanecessario: Boolean
)
