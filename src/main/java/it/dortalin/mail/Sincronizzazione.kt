/*
 * Downloads IMAP mail into the local archive and pushes single-message changes back to the server.
 * An account sync and a full-folder download both hold glolucchettosync, so only one runs at a
 * time. Each connects, opens folders read-only and passes them to sincronizzacartellaapertafnz,
 * which fetches new arrivals and then backfills older headers through scaricaarretratocartellafnz.
 * Folder state such as ultimouid is changed on the Cartella object during the download and saved
 * at the end. Read, flag, move and delete update the archive at once, then run the server command
 * in the background through lanciasicurofnz and operasumessaggiofnz. All of them bump
 * gloaggiornamento so observers refresh.
 */
package it.dortalin.mail

import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.FolderNotFoundException
import jakarta.mail.Message
import jakarta.mail.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.eclipse.angus.mail.imap.IMAPFolder

// Scarica le intestazioni a ritroso, a blocchi di `glodimensioneblocco` messaggi, partendo dalla posizione più recente non ancora in archivio, fino al tetto di messaggi per cartella (ignorato con scaricatutto) o a `massimoblocchi` blocchi. Il tetto si misura sul conteggio per cartella nel database.
internal fun scaricaarretratocartellafnz(
    account: Account,
    cartella: Cartella,
    folder: IMAPFolder,
    massimoblocchi: Int,
    scaricatutto: Boolean = false,
): List<Messaggio> {
    val db = archiviofnz()
    val scaricati = mutableListOf<Messaggio>()
    // Zero or negative blocks, or an empty folder, yield an empty list.
    if (massimoblocchi <= 0) return scaricati
    // Message numbers run from 1 (oldest) to messageCount (newest), so the scan starts from the
    // top and walks down.
    var posizione = folder.messageCount
    if (posizione <= 0) return scaricati
    var massimo = glomassimomessaggipercartella
    // When gloappcontext is set, the limit is read per account, with the global value passed as
    // the default. Without a context, the global value stays.
    gloappcontext?.let { massimo = leggiintdoppiofnz(it, "massimomessaggi", glomassimomessaggipercartella, account.id) }
    // With scaricatutto, or a non-positive limit, the target is the whole folder. Otherwise it is
    // the smaller of the limit and the folder size: a limit of 500 gives 500 for 1200 messages and
    // 300 for 300.
    val traguardo = if (scaricatutto || massimo <= 0) posizione else minOf(massimo, posizione)
    // The count is of rows already stored for this folder, not of this run, so earlier runs count
    // towards the target.
    var giascaricati = contamessaggicartellafnz(db, cartella.id)
    // For example, with a target of 500 and 500 rows stored, the function returns at once without
    // reading any message from the server.
    if (giascaricati >= traguardo) return scaricati
    // Il ritroso riparte da sotto il messaggio più vecchio già in locale, senza rivedere il terreno coperto.
    val uidminimo = minuidcartellafnz(db, cartella.id)
    // A non-positive minimum skips the lookup, and the scan starts from the newest message.
    if (uidminimo > 0) {
        // Any failure of the UID lookup is treated like a message that no longer exists.
        val piuvecchio = try { folder.getMessageByUID(uidminimo) } catch (e: Exception) { null }
        // Resume just below the oldest stored message. If that message is number 1, posizione
        // becomes 0 and no block runs. If the UID is gone from the server, the scan starts again
        // from the newest message.
        if (piuvecchio != null) posizione = piuvecchio.messageNumber - 1
    }
    // The fetch profile is built once and reused for every block.
    val profilo = profilointestazionifnz()
    var blocchi = 0
    // Progress is published before the loop, so observers see the starting count even when no
    // block runs.
    gloavanzamentoscarico = AvanzamentoScarico(true, account.id, cartella.nomevisibile, "intestazioni", giascaricati, traguardo)
    while (posizione >= 1 && giascaricati < traguardo && blocchi < massimoblocchi) {
        // For example, with posizione 1000 and a block size of 50, the block is 951..1000. Near
        // the start it is clamped to 1.
        val partenza = maxOf(1, posizione - glodimensioneblocco + 1)
        var tentativi = 0
        var freschi: Array<Message> = emptyArray()
        while (true) {
            try {
                // One getMessages plus one fetch per block loads the headers of the whole range in
                // bulk, instead of once per message.
                freschi = folder.getMessages(partenza, posizione)
                if (freschi.isNotEmpty()) folder.fetch(freschi, profilo)
                break
            } catch (e: Exception) {
                tentativi++
                registralogfnz("scaricaarretratocartellafnz", "blocco $partenza", "errore", e.javaClass.simpleName)
                // The same range is retried until the attempts run out. The error is rethrown at
                // once if the folder has closed, since further attempts on it cannot succeed.
                if (tentativi >= glotentativiblocco || !folder.isOpen) throw e
            }
        }
        // A block with no messages ends the scan, even if blocks remain.
        if (freschi.isEmpty()) break
        // Dal più recente al più vecchio.
        freschi.sortedByDescending { it.messageNumber }.forEach { msg ->
            try {
                // If building or inserting one message throws, the error is logged and the rest of
                // the block still runs.
                val dto = costruiscimessaggiofnz(account.id, cartella.id, folder, msg)
                // ultimouid is raised for every built message, even one whose insert adds nothing.
                if (dto.uid > cartella.ultimouid) cartella.ultimouid = dto.uid
                // Only a positive insert result adds to the count and the result, so messages
                // already in the archive do not move progress towards the target.
                if (inseriscimessaggiofnz(db, dto) > 0) {
                    scaricati += dto
                    giascaricati++
                    gloavanzamentoscarico = AvanzamentoScarico(true, account.id, cartella.nomevisibile, "intestazioni", giascaricati, traguardo)
                }
            } catch (e: Exception) {
                registralogfnz("scaricaarretratocartellafnz", "messaggio", "errore", e.javaClass.simpleName)
            }
        }
        // The next block ends just below the one just fetched.
        posizione = partenza - 1
        // Every fetched block counts towards massimoblocchi, even one that added no new rows.
        blocchi++
    }
    // The false flag marks the download as finished, with the final count against the target.
    gloavanzamentoscarico = AvanzamentoScarico(false, account.id, cartella.nomevisibile, "intestazioni", giascaricati, traguardo)
    return scaricati
}

// Sincronizza una cartella già aperta: se l'uidvalidity è cambiata svuota la copia locale, poi scarica i nuovi arrivi e, se richiesto o alla prima sincronizzazione, l'arretrato.
internal fun sincronizzacartellaapertafnz(account: Account, cartella: Cartella, folder: IMAPFolder, scaricaarretrato: Boolean = true, scaricatutto: Boolean = false): EsitoSync {
    val db = archiviofnz()
    // uidvalidity is read from the server on every sync and compared with the stored value.
    val uidvalidity = folder.uidValidity
    // A stored value of 0 means uidvalidity was never recorded. A different value makes the local
    // UIDs meaningless, so the local copy is dropped. Resetting ultimouid also turns this into a
    // first sync.
    if (cartella.uidvalidity != 0L && cartella.uidvalidity != uidvalidity) {
        eliminamessaggilocalidicartellafnz(db, cartella.id)
        cartella.ultimouid = 0L
    }
    // This is computed after the possible reset, so a uidvalidity change is always followed by a
    // first-sync download.
    val primasync = cartella.ultimouid == 0L
    val nuovi = mutableListOf<Messaggio>()
    try {
        if (!primasync) {
            // A first sync skips new arrivals, since the backfill starts from the newest message
            // anyway.
            nuovi += scaricanuoviarrivifnz(account, cartella, folder)
        }
        // The default scaricaarretrato is true, so backfill is normally unbounded in blocks and
        // only capped by the target. A first sync without backfill still takes one block;
        // otherwise no backfill runs.
        val blocchiarretrato = if (scaricatutto || scaricaarretrato) Int.MAX_VALUE else if (primasync) 1 else 0
        if (blocchiarretrato > 0) nuovi += scaricaarretratocartellafnz(account, cartella, folder, blocchiarretrato, scaricatutto)
    } finally {
        // This runs even when a download throws partway, so the highest UID seen so far and the
        // uidvalidity are kept for the next sync.
        aggiornaultimouidfnz(db, cartella.id, uidvalidity, cartella.ultimouid)
        // The object is updated only after the value is saved, keeping memory and database in
        // step.
        cartella.uidvalidity = uidvalidity
    }
    // Contacts are extracted only when both downloads completed without throwing.
    nuovi.forEach { estraicontattidamessaggiofnz(it, account.indirizzo) }
    // The result carries the inserted messages and whether this was a first sync.
    return EsitoSync(nuovi, primasync)
}

// Scarica tutto il contenuto di una cartella ignorando il tetto di messaggi per cartella; riusa la sincronizzazione di cartella aperta.
suspend fun scaricacartellacompletafnz(contoid: Long, cartellaid: Long) = glolucchettosync.withLock {
    try {
        glosincronizzazioneattiva = true
        withContext(Dispatchers.IO) {
            val db = archiviofnz()
            // A missing account or folder ends quietly. The outer finally still clears the flags.
            val account = contoperidfnz(db, contoid) ?: return@withContext
            val cartella = cartellaperidfnz(db, cartellaid) ?: return@withContext
            var store: Store? = null
            var folder: IMAPFolder? = null
            try {
                // The connection goes through eseguiconriprovefnz with the configured attempts and
                // waits. Only the final failure reaches the catch.
                store = eseguiconriprovefnz(glotentativiconnessione, gloattesainiziale, gloattesamassima, "scaricacartellacompletafnz") {
                    connettiimapfnz(account, passwordcontofnz(account))
                }
                folder = store.getFolder(cartella.nome) as IMAPFolder
                folder.open(Folder.READ_ONLY)
                // scaricatutto makes the backfill ignore both the per-folder limit and the block
                // cap.
                val esito = sincronizzacartellaapertafnz(account, cartella, folder, scaricatutto = true)
                registralogfnz("scaricacartellacompletafnz", cartella.nome, "ok", "nuovi ${esito.nuovi.size}")
            } catch (e: Exception) {
                // Errors are logged and not rethrown, so the caller cannot tell a failed download
                // from a successful one.
                registralogfnz("scaricacartellacompletafnz", cartella.nome, "errore", e.javaClass.simpleName)
            } finally {
                // The folder was opened read-only, so it is closed without expunging.
                try { folder?.close(false) } catch (_: Exception) {}
                try { store?.close() } catch (_: Exception) {}
            }
        }
    } finally {
        glosincronizzazioneattiva = false
        // Bumping gloaggiornamento after clearing the flag lets observers reload once the download
        // is over.
        gloaggiornamento++
    }
}

// Base comune delle operazioni su un singolo messaggio: apre la sessione IMAP in lettura e scrittura, individua il messaggio tramite UID e lascia all'azione la sola parte di comando sul server. Se l'account, la cartella o il messaggio non esistono più, l'omissione viene registrata come avviso.
fun operasumessaggiofnz(m: Messaggio, azione: (store: Store, folder: IMAPFolder, imap: Message) -> Unit) {
    // The account and folder are looked up before connecting, so a stale message never opens a
    // connection.
    val db = archiviofnz()
    val account = contoperidfnz(db, m.contoid)
    if (account == null) {
        registralogfnz("operasumessaggiofnz", "ricerca account", "warn", "contoid ${m.contoid} non trovato, azione saltata")
        return
    }
    val cartella = cartellaperidfnz(db, m.cartellaid)
    if (cartella == null) {
        registralogfnz("operasumessaggiofnz", "ricerca cartella", "warn", "cartellaid ${m.cartellaid} non trovata, azione saltata")
        return
    }
    var store: Store? = null
    var folder: IMAPFolder? = null
    try {
        // Unlike the sync paths, there is no connection retry here, and a failure propagates to
        // the caller.
        store = connettiimapfnz(account, passwordcontofnz(account))
        folder = store.getFolder(cartella.nome) as IMAPFolder
        // READ_WRITE is needed here because actions set flags and move messages.
        folder.open(Folder.READ_WRITE)
        // The message is found by UID, which stays stable, rather than by message number, which
        // shifts as messages are removed.
        val imap = folder.getMessageByUID(m.uid)
        if (imap == null) {
            registralogfnz("operasumessaggiofnz", "ricerca messaggio", "warn", "cartella ${cartella.nome} uid ${m.uid} non trovato sul server, azione saltata")
            // Returning inside the try still runs the finally, so the connection is closed.
            return
        }
        // Exceptions thrown by the action propagate after the folder and store are closed.
        azione(store, folder, imap)
    } finally {
        // close(true) expunges. This is what permanently removes a message that the action flagged
        // DELETED.
        try { folder?.close(true) } catch (_: Exception) {}
        try { store?.close() } catch (_: Exception) {}
    }
}

// Aggiorna subito l'archivio locale, poi il server in background.
internal fun segnalalettofnz(m: Messaggio, letto: Boolean) {
    // The local change is not reverted if the server update fails. That failure is only logged by
    // lanciasicurofnz.
    impostalettolocalefnz(archiviofnz(), m.id, letto)
    // The in-memory message is updated as well, so views holding this object show the new state
    // without a reload.
    m.letto = letto
    gloaggiornamento++
    gloambito.lanciasicurofnz("segnalalettofnz") {
        // The SEEN flag is what IMAP uses for read state.
        operasumessaggiofnz(m) { _, _, imap -> imap.setFlag(Flags.Flag.SEEN, letto) }
    }
}

// Aggiorna subito l'archivio locale, poi il server in background.
internal fun segnalacontrassegnofnz(m: Messaggio, contrassegnato: Boolean) {
    // Same order as for read state: archive first, then the in-memory object, then the server in
    // the background.
    impostacontrassegnolocalefnz(archiviofnz(), m.id, contrassegnato)
    m.contrassegnato = contrassegnato
    gloaggiornamento++
    gloambito.lanciasicurofnz("segnalacontrassegnofnz") {
        // FLAGGED is the standard IMAP starred flag.
        operasumessaggiofnz(m) { _, _, imap -> imap.setFlag(Flags.Flag.FLAGGED, contrassegnato) }
    }
}

// Rimuove subito il messaggio dall'archivio locale, poi lo sposta sul server in background.
internal fun spostamessaggiofnz(m: Messaggio, destinazione: Cartella) {
    // The local row is removed before the server move and is not restored if the move fails.
    eliminamessaggiolocalefnz(archiviofnz(), m.id)
    gloaggiornamento++
    gloambito.lanciasicurofnz("spostamessaggiofnz") {
        // m still holds its original cartellaid, so the server message is found in the source
        // folder even though the local row is gone.
        operasumessaggiofnz(m) { store, folder, imap ->
            folder.moveMessages(arrayOf(imap), store.getFolder(destinazione.nome))
        }
    }
}

// Individua la cartella cestino del conto partendo dal database e, se necessario, cercando tra tutte le cartelle del server, poi la salva nel database.
fun trovacestinofnz(store: Store, archivio: ArchivioDb, contoid: Long): Cartella? {
    // The database is checked first, so the server folder list is only read when no trash is
    // recorded.
    cartellapertipofnz(archivio, contoid, "CESTINO")?.let { return it }
    // Only folders that hold messages qualify, and the first match wins.
    store.defaultFolder.list("*").firstOrNull { (it.type and Folder.HOLDS_MESSAGES) != 0 && tipocartellafnz(it) == "CESTINO" }?.let { f ->
        val cestino = Cartella(0L, contoid, f.fullName, nomevisibilecartellafnz("CESTINO", f.name), "CESTINO")
        salvacartellafnz(archivio, cestino)
        return cestino
    }
    // null means no trash was recorded and no server folder qualifies.
    return null
}

// L'eliminazione è sempre locale e immediata. Sul server il comportamento dipende da dove si trova il messaggio: se è già nel cestino viene marcato eliminato, altrimenti viene spostato nel cestino. Se il conto non ha un cestino, il messaggio viene marcato eliminato.
internal fun eliminamessaggioserverfnz(m: Messaggio) {
    val archivio = archiviofnz()
    // The current folder is read before the local row is deleted. It decides, in the background,
    // between moving to trash and flagging.
    val cartellaattuale = cartellaperidfnz(archivio, m.cartellaid)
    eliminamessaggiolocalefnz(archivio, m.id)
    gloaggiornamento++
    gloambito.lanciasicurofnz("eliminamessaggioserverfnz") {
        operasumessaggiofnz(m) { store, folder, imap ->
            val cestino = if (cartellaattuale?.tipo == "CESTINO") null
                          else trovacestinofnz(store, archivio, m.contoid)
            if (cestino != null) {
                folder.moveMessages(arrayOf(imap), store.getFolder(cestino.nome))
            } else {
                // DELETED alone does not remove the message. The close(true) in
                // operasumessaggiofnz expunges it.
                imap.setFlag(Flags.Flag.DELETED, true)
            }
        }
    }
}

// Lancia il blocco nello scope: un'eccezione viene registrata ma non si propaga.
fun CoroutineScope.lanciasicurofnz(procedura: String, blocco: suspend () -> Unit) {
    // The returned Job is discarded, so callers cannot wait for or cancel the operation.
    launch {
        try {
            blocco()
        } catch (e: Exception) {
            registralogfnz(procedura, "operazione", "errore", e.javaClass.simpleName)
        }
    }
}

// Sincronizzazione di un singolo account: si connette con ritentativi, aggiorna l'elenco cartelle e poi sincronizza le cartelle configurate una dopo l'altra, INBOX per prima.
suspend fun sincronizzaaccountfnz(contoid: Long) = glolucchettosync.withLock {
    try {
        glosincronizzazioneattiva = true
    withContext(Dispatchers.IO) {
        val db = archiviofnz()
        // A missing account ends the sync without error. The outer finally still clears the flags.
        val account = contoperidfnz(db, contoid) ?: return@withContext
        var store: Store? = null
        try {
        store = eseguiconriprovefnz(glotentativiconnessione, gloattesainiziale, gloattesamassima, "sincronizzaaccountfnz") {
            connettiimapfnz(account, passwordcontofnz(account))
        }
        // The folder list is refreshed before it is read, so new server folders can take part in
        // this same sync.
        aggiornacartellefnz(account, store)
        // TUTTI folders are always excluded. Other folders are included when the account syncs all
        // folders or the folder has sync enabled.
        val cartelle = elencacartellefnz(db, account.id)
            .filter { it.tipo != "TUTTI" && (account.sincronizzatuttecartelle || it.attivasync) }
            .sortedBy { if (it.tipo == "INBOX") 0 else 1 }
        // glocartellatotale and glocartellaposizione give a 1-based progress. For 5 folders it
        // runs 1 to 5.
        glocartellatotale = cartelle.size
        var posizione = 0
        cartelle.forEach { cartella ->
            posizione++
            glocartellaposizione = posizione
            var ok = false
            var tentativi = 0
            // After the last failed attempt the folder is skipped and the loop moves to the next
            // one.
            while (!ok && tentativi < glogirisyncfallitimassimi) {
                tentativi++
                var folder: IMAPFolder? = null
                try {
                    // This reconnects when the store was closed after a failed attempt, or was
                    // dropped by the server.
                    if (store?.isConnected != true) store = connettiimapfnz(account, passwordcontofnz(account))
                    val imap = store!!.getFolder(cartella.nome) as IMAPFolder
                    folder = imap
                    imap.open(Folder.READ_ONLY)
                    // The default arguments apply here, so backfill runs up to the per-folder
                    // limit.
                    val esito = sincronizzacartellaapertafnz(account, cartella, imap)
                    registralogfnz("sincronizzaaccountfnz", cartella.nome, "ok", "nuovi ${esito.nuovi.size}")
                    // This is bumped once per folder that brought new messages, not once per
                    // message.
                    if (esito.nuovi.isNotEmpty()) glosegnalenuovamail++
                    ok = true
                } catch (e: Exception) {
                    registralogfnz("sincronizzaaccountfnz", cartella.nome, "errore", e.javaClass.simpleName)
                    // Una cartella assente dal server non fa scattare la riconnessione e si passa alla successiva; negli altri casi la connessione viene chiusa e la cartella ritentata.
                    if (e is FolderNotFoundException) {
                        // This only ends the retry loop. A missing folder is skipped, not counted
                        // as synced.
                        ok = true
                    } else {
                        // A closed store is reopened on the next attempt.
                        try { store?.close() } catch (_: Exception) {}
                    }
                } finally {
                    // The folder is closed after every attempt, successful or not, without
                    // expunging.
                    try { folder?.close(false) } catch (_: Exception) {}
                }
            }
            // This is bumped once per folder, whether the folder succeeded, was skipped or
            // exhausted its attempts.
            gloaggiornamento++
        }  // fine cartelle
        // Dopo la posta si sincronizzano i contatti Microsoft.
        sincronizzacontattimicrosoftfnz(account)
        } finally {
            // Azzeramento dell'avanzamento e chiusura della connessione in ogni caso.
            glocartellaposizione = 0
            glocartellatotale = 0
            // The store may already be closed by a failed folder attempt. A second close is
            // ignored.
            try { store?.close() } catch (_: Exception) {}
        }
        // Scarico automatico dei corpi recenti, se attivo.
        if (glocorpoautomatico) {
            // Body download runs after the store is closed. Its exceptions reach the outer catch.
            gloavanzamentoscarico = AvanzamentoScarico(true, account.id, "", "corpi", 0, 0)
            // Body download starts with a progress marker of 0 of 0, because its total is not
            // known here.
            scaricacorpirecentifnz(account.id)
            gloavanzamentoscarico = AvanzamentoScarico(false, account.id, "", "corpi", 0, 0)
        }
    }  // fine IO
    } catch (e: Exception) {
        // Every failure of the sync, including a connection that ran out of retries, ends up only
        // in the log.
        registralogfnz("sincronizzaaccountfnz", "account $contoid", "errore", e.javaClass.simpleName)
    } finally {
        // The flags are reset even when the sync fails.
        glosincronizzazioneattiva = false
        gloaggiornamento++
    }
}
