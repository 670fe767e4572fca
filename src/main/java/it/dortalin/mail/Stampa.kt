/*
 * Turns stored messages into one printable HTML document and sends it to the Android print
 * service. stampamessaggifnz loads each message and downloads missing bodies, and can also fetch
 * the full source as headers. documentostampafnz then joins one tabellamailfnz block per message,
 * each built from intestazionemailfnz and corpomailfnz. The HTML is loaded into an offscreen
 * WebView on the main thread. The print adapter is created only after onPageFinished, and
 * glovistastampa holds the WebView while the print job runs.
 */
package it.dortalin.mail

import android.app.Activity
import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Riferimento alla WebView usata per la stampa, tenuto vivo durante la stampa asincrona
var glovistastampa: WebView? = null

/**
 * & is replaced first; otherwise the & of each entity produced by the later replacements would be
 * escaped again. Example: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
 */
fun escapahtmlfnz(testo: String): String =
    testo.replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")

// Pulisce l'HTML del corpo: toglie script, head e i tag html/body
fun corpopulitofnz(html: String): String {
    var h = html
    // The (?is) flags make matching case-insensitive and let the dot cross newlines. The lazy .*?
    // stops at the first closing tag, so separate script blocks are removed one by one.
    h = h.replace(Regex("(?is)<script.*?</script>"), "")
    // Dropping head also drops the message's own styles, so only the print stylesheet applies.
    h = h.replace(Regex("(?is)<head.*?</head>"), "")
    // Only the tags are removed, keeping their content, because the body is inserted inside a
    // table cell.
    h = h.replace(Regex("(?is)</?(html|body)[^>]*>"), "")
    // The result is a body fragment, ready to be placed inside another document.
    return h
}

// Tabella con da/a/cc/data/oggetto/account, seguita dagli header completi se presenti
fun intestazionemailfnz(m: Messaggio, headercompleti: String = ""): String {
    // The account is read from the archive for each message, one lookup per printed mail.
    val conto = contoperidfnz(archiviofnz(), m.contoid)
    // A blank name falls back to the address. A missing account gives an empty Account cell.
    val nomeconto = when {
        conto == null -> ""
        conto.nome.isNotBlank() -> conto.nome
        else -> conto.indirizzo
    }
    // Every value from the message is escaped, so markup in senders or subjects shows as text.
    val sb = StringBuilder()
    sb.append("<table class=\"int\">")
    sb.append("<tr><td><b>Da</b></td><td>").append(escapahtmlfnz(m.mittente)).append("</td></tr>")
    sb.append("<tr><td><b>A</b></td><td>").append(escapahtmlfnz(m.destinatari)).append("</td></tr>")
    // The Cc row is left out when the field is empty, while From and To rows always appear.
    if (m.cc.isNotEmpty()) sb.append("<tr><td><b>Cc</b></td><td>").append(escapahtmlfnz(m.cc)).append("</td></tr>")
    sb.append("<tr><td><b>Data</b></td><td>").append(escapahtmlfnz(formatadatalungafnz(m.dataora))).append("</td></tr>")
    sb.append("<tr><td><b>Oggetto</b></td><td>").append(escapahtmlfnz(m.oggetto)).append("</td></tr>")
    sb.append("<tr><td><b>Account</b></td><td>").append(escapahtmlfnz(nomeconto)).append("</td></tr>")
    sb.append("</table>")
    if (headercompleti.isNotEmpty())
        // Full headers go in pre.hdr, which the stylesheet sets as small monospace text with
        // wrapping.
        sb.append("<pre class=\"hdr\">").append(escapahtmlfnz(headercompleti)).append("</pre>")
    return sb.toString()
}

/**
 * Builds the printable body. When the message has attachments, it appends a line after a rule
 * listing each one as escaped name with formatted size, separated by commas.
 */
fun corpomailfnz(m: Messaggio): String {
    // An HTML body takes precedence. Plain text is escaped and wrapped with pre-wrap so long lines
    // fold instead of overflowing the page.
    val corpo = if (m.corpohtml.isNotEmpty()) corpopulitofnz(m.corpohtml)
    else "<pre style=\"white-space:pre-wrap;word-wrap:break-word;font-family:sans-serif\">" +
            escapahtmlfnz(m.corpotesto) + "</pre>"
    // Only the attachment records stored in the archive are listed. Their content is not included.
    val allegati = elencaallegatifnz(archiviofnz(), m.id)
    val bloccoall = if (allegati.isNotEmpty()) {
        val elenco = allegati.joinToString(", ") { escapahtmlfnz(it.nome) + " (" + formatadimensionefnz(it.dimensione) + ")" }
        "<hr/><p><b>Allegati:</b> " + elenco + "</p>"
    } else ""
    return corpo + bloccoall
}

// Una mail come tabella: testata = intestazione, corpo = contenuto.
fun tabellamailfnz(m: Messaggio, primapagina: Boolean, headercompleti: String = ""): String {
    // Ogni mail dopo la prima parte su un foglio nuovo grazie alla classe nuovapagina
    val salto = if (primapagina) "" else "<div class=\"nuovapagina\"></div>"
    val intestazione = intestazionemailfnz(m, headercompleti)
    val corpo = corpomailfnz(m)
    val sb = StringBuilder()
    sb.append(salto)
    sb.append("<div class=\"mail\">")
    sb.append("<table class=\"foglio\">")
    // Because the header sits in a thead, the print renderer repeats it on every page a long mail
    // spans.
    sb.append("<thead><tr><td>").append(intestazione).append("</td></tr></thead>")
    // The body sits in the same single-cell table, so it lines up under the header block.
    sb.append("<tbody><tr><td>").append(corpo).append("</td></tr></tbody>")
    sb.append("</table>")
    sb.append("</div>")
    return sb.toString()
}

// Documento completo da stampare, con lo stile incorporato
fun documentostampafnz(
    messaggi: List<Messaggio>,
    headerperid: Map<Long, String> = emptyMap()
): String {
    // Message order is kept, so pages follow the order of the list passed in.
    val corpi = StringBuilder()
    var i = 0
    for (m in messaggi) {
        // Only the first message has no page break before it. Ids missing from the map get no
        // header block.
        corpi.append(tabellamailfnz(m, primapagina = i == 0, headercompleti = headerperid[m.id] ?: ""))
        i++
    }
    // The stylesheet forces black on white whatever the message colours. nuovapagina sets both
    // break-before and page-break-before so either rule can start the new page, and the empty div
    // takes no height. Images and tables are capped at page width.
    return "<html><head><meta charset=\"utf-8\"><style>" +
            "html,body{background:#ffffff;color:#000000;margin:0}" +
            "body{font-family:sans-serif;font-size:11pt;word-wrap:break-word;padding:4px}" +
            "table.foglio{width:100%;border-collapse:collapse}" +
            "table.foglio>thead>tr>td{border-bottom:1px solid #999999;padding:0 0 8px 0}" +
            "table.foglio>tbody>tr>td{padding:10px 0 0 0;vertical-align:top}" +
            "table.int td{padding:2px 10px 2px 0;vertical-align:top}" +
            "pre.hdr{white-space:pre-wrap;word-wrap:break-word;font-family:monospace;" +
            "font-size:7pt;margin:6px 0 0 0;color:#333333}" +
            ".mail{display:block;clear:both}" +
            ".nuovapagina{display:block;clear:both;break-before:page;page-break-before:always}" +
            "div.nuovapagina:empty{height:0;margin:0;padding:0}" +
            "img{max-width:100%;height:auto}" +
            "table{max-width:100%}" +
            "</style></head><body>" + corpi.toString() + "</body></html>"
}

/** Stampa i messaggi indicati tramite il PrintManager di Android. */
fun stampamessaggifnz(attivita: Activity, ids: List<Long>, mostraimmagini: Boolean, conheader: Boolean = false) {
    // The work runs in gloambito, so this returns at once and errors surface only as a toast.
    gloambito.launch {
        try {
            // Carica i messaggi, scaricando il corpo di quelli non ancora scaricati
            val messaggi = ArrayList<Messaggio>()
            for (id in ids) {
                // Ids with no stored message are skipped. After a download, the message is read
                // again to get the stored body.
                var m = messaggioperidfnz(archiviofnz(), id) ?: continue
                // A message whose body was never downloaded is fetched first, so it does not print
                // empty.
                if (!m.scaricato) {
                    scaricacorpofnz(m)
                    m = messaggioperidfnz(archiviofnz(), id) ?: continue
                }
                messaggi.add(m)
            }
            // If nothing is printable, no print dialog or error is shown.
            if (messaggi.isEmpty()) return@launch
            // For example, three messages give "DortaLinMail - 3 mail". A single message with a
            // blank subject gets the bare name.
            val titolostampa = when {
                messaggi.size == 1 && messaggi[0].oggetto.isNotBlank() -> messaggi[0].oggetto
                messaggi.size > 1 -> "DortaLinMail - " + messaggi.size + " mail"
                else -> "DortaLinMail"
            }
            // Header completi, solo se richiesti
            val headerperid = HashMap<Long, String>()
            // Full sources are fetched on the IO dispatcher, one per message.
            if (conheader) withContext(Dispatchers.IO) {
                // A failure here goes to the catch and cancels the whole print, not just the
                // headers.
                for (m in messaggi) headerperid[m.id] = scaricasorgentefnz(m, true)
            }
            val html = documentostampafnz(messaggi, headerperid)
            // Lavoro UI sul thread principale; attendo il caricamento prima di stampare.
            withContext(Dispatchers.Main) {
                // The WebView must be created and driven on the main thread.
                val vista = WebView(attivita)
                // JavaScript and file access are off, so script in a mail body cannot run or read
                // local files while printing.
                vista.settings.javaScriptEnabled = false
                vista.settings.allowFileAccess = false
                // Remote images and loads are blocked unless images are allowed.
                vista.settings.blockNetworkImage = !mostraimmagini
                vista.settings.blockNetworkLoads = !mostraimmagini
                // The deferred turns the onPageFinished callback into a point the coroutine can
                // suspend on.
                val fatto = CompletableDeferred<Unit>()
                vista.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(v: WebView, url: String?) {
                        fatto.complete(Unit)
                    }
                }
                // Each print replaces the previous reference, so only the latest WebView is held.
                glovistastampa = vista
                // With a null base URL, relative links in the body do not resolve against any
                // site.
                vista.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                // The adapter is created only after onPageFinished; earlier, the page may still be
                // empty.
                fatto.await()
                val adatt = vista.createPrintDocumentAdapter(titolostampa)
                val pm = attivita.getSystemService(Context.PRINT_SERVICE) as PrintManager
                // Default attributes leave paper size and layout to the user in the system print
                // dialog.
                pm.print(titolostampa, adatt, PrintAttributes.Builder().build())
            }
        } catch (e: Exception) {
            // Only the exception class name is logged.
            registralogfnz("stampamessaggifnz", "stampa", "errore", e.javaClass.simpleName)
            withContext(Dispatchers.Main) {
                // The toast is shown on the main thread, with the error text from
                // traducierrorefnz.
                Toast.makeText(attivita, "Stampa non riuscita: " + traducierrorefnz(e), Toast.LENGTH_LONG).show()
            }
        }
    }
}
