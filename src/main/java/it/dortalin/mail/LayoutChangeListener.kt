/*
 * Holds back loading pagina into the WebView until its first layout with a positive width, then
 * unregisters itself so the load happens once.
 */
package it.dortalin.mail

import android.view.View
import android.webkit.WebView
import kotlin.jvm.internal.Ref

class LayoutChangeListener(
    private val vista: WebView,
    private val chiave: Ref.ObjectRef<String?>,
    private val pagina: String,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View, sinistra: Int, sopra: Int, destra: Int, sotto: Int,
        vecchiasinistra: Int, vecchiasopra: Int, vecchiadestra: Int, vecchiasotto: Int
    ) {
        if (destra - sinistra > 0) {
            vista.removeOnLayoutChangeListener(this)
            // Loads only if the view's tag still equals the current chiave value.
            if (vista.tag == chiave.element) {
                vista.loadDataWithBaseURL(null, pagina, "text/html", "UTF-8", null)
            }
        }
    }
}
