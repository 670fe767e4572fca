/*
 * Exposes content behind an Android Uri as a read-only Jakarta Activation DataSource.
 */
package it.dortalin.mail

import android.content.Context
import android.net.Uri
import jakarta.activation.DataSource
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class FonteUri(
    var contesto: Context,
    var indirizzo: Uri,
    var nomefile: String,
    var tipo: String
) : DataSource {

    /**
     * Opens a fresh stream through the content resolver on every call; a null stream becomes an
     * IOException.
     */
    override fun getInputStream(): InputStream =
        contesto.contentResolver.openInputStream(indirizzo)
            ?: throw IOException("File non leggibile")

    override fun getOutputStream(): OutputStream =
        throw IOException("Sola lettura")

    /**
     * An empty tipo falls back to application/octet-stream.
     */
    override fun getContentType(): String =
        tipo.ifEmpty { "application/octet-stream" }

    override fun getName(): String = nomefile
}
