/*
 * Takes over every navigation in the WebView: http, https, mailto and tel links go to an outside
 * ACTION_VIEW activity, and all other schemes are dropped.
 */
package it.dortalin.mail

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref

class UrlOverrideClient(private val ctx: Ref.ObjectRef<Context>) : WebViewClient() {
    override fun shouldOverrideUrlLoading(vista: WebView, richiesta: WebResourceRequest): Boolean {
        val uri = richiesta.url
        // A null scheme becomes empty and lands in the blocking branch.
        return when (uri.scheme.orEmpty()) {
            "http", "https", "mailto", "tel" -> {
                // NEW_TASK lets a non-Activity context start the activity; a failed launch is
                // ignored.
                try { ctx.element.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
                true
            }
            else -> true // blocca tutto il resto (javascript:, intent:, file:...)
        }
    }
}
