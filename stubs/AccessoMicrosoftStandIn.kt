// Stand-in for Microsoft's sign-in service (the OAuth2 token endpoint of OauthMicrosoft.kt), which
// is not reachable here. A small HTTP server on 127.0.0.1: autorizzafnz plays the browser step
// (takes the authorization URL the app built, returns a code bound to its PKCE challenge), and
// POST /token answers the authorization_code grant (checking the code_verifier) and the
// refresh_token grant with fresh tokens. Tests point glooauthmsurltoken at urltoken; alrilascio
// hands each new access token to the test before the reply.
package it.dortalin.mail

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

class AccessoMicrosoftStandIn {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val sfidepercodice = HashMap<String, String>()
    private val refreshvalidi = HashSet<String>()
    // Gli access token emessi, in ordine: l'ultimo e' la password XOAUTH2 dell'utente di prova.
    val tokenemessi = ArrayList<String>()
    // Chiamato con ogni access token emesso, prima della risposta: i test lo danno al server di posta.
    var alrilascio: (String) -> Unit = {}
    val urltoken: String get() = "http://127.0.0.1:${server.address.port}/token"

    init {
        server.createContext("/token") { scambio ->
            val campi = parametrifnz(scambio.requestBody.readBytes().toString(Charsets.UTF_8))
            val risposta = rispondifnz(campi)
            val byte = risposta.second.toString().toByteArray(Charsets.UTF_8)
            scambio.responseHeaders.add("Content-Type", "application/json")
            scambio.sendResponseHeaders(risposta.first, byte.size.toLong())
            scambio.responseBody.use { it.write(byte) }
        }
        server.start()
    }

    fun fermafnz() = server.stop(0)

    /** Il passo del browser: dall'URL di autorizzazione restituisce (codice, state). */
    fun autorizzafnz(urlautorizzazione: String): Pair<String, String> {
        val campi = parametrifnz(urlautorizzazione.substringAfter('?'))
        val codice = UUID.randomUUID().toString()
        synchronized(this) { sfidepercodice[codice] = campi["code_challenge"].orEmpty() }
        return codice to campi["state"].orEmpty()
    }

    @Synchronized
    private fun rispondifnz(campi: Map<String, String>): Pair<Int, JSONObject> {
        // Only grant_type, code, code_verifier and refresh_token are read; client_id, redirect_uri
        // and scope are ignored, unlike Microsoft's token endpoint, which requires client_id.
        when (campi["grant_type"]) {
            "authorization_code" -> {
                val sfida = sfidepercodice.remove(campi["code"].orEmpty())
                    ?: return 400 to erroref("invalid_grant", "codice sconosciuto o gia' usato")
                val digest = MessageDigest.getInstance("SHA-256")
                    .digest(campi["code_verifier"].orEmpty().toByteArray(Charsets.UTF_8))
                if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != sfida) {
                    return 400 to erroref("invalid_grant", "code_verifier non valido")
                }
            }
            "refresh_token" -> if (!refreshvalidi.remove(campi["refresh_token"].orEmpty())) {
                return 400 to erroref("invalid_grant", "refresh token non valido")
            }
            else -> return 400 to erroref("unsupported_grant_type", "grant non supportato")
        }
        val accesso = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        tokenemessi.add(accesso)
        alrilascio(accesso)
        refreshvalidi.add(refresh)
        // expires_in is fixed at 3600 and no scope is returned, while Microsoft's reply states the
        // granted scope.
        return 200 to JSONObject().put("access_token", accesso).put("refresh_token", refresh)
            .put("expires_in", 3600).put("token_type", "Bearer")
    }

    private fun erroref(codice: String, descrizione: String) =
        JSONObject().put("error", codice).put("error_description", descrizione)

    private fun parametrifnz(testo: String): Map<String, String> = testo.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
}
