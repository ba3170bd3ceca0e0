package br.com.prirenia.kiosk

import android.webkit.JavascriptInterface

/** Chamado pelo JavaScript da página. Tudo aqui roda em thread de
 * background do WebView — qualquer chamada de UI tem que usar
 * activity.runOnUiThread. */
class KioskJsBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun report(level: String, event: String, message: String) {
        RemoteLog.send(activity, level, "js-$event", message)
    }

    @JavascriptInterface
    fun keepAlive() {
        // Called on a WebView background thread, not through runOnUiThread, so notePageAlive must
        // not touch views.
        activity.notePageAlive()
    }

    @JavascriptInterface
    fun entrarTelaCheia() {
        activity.runOnUiThread { activity.enterImmersive() }
    }

    @JavascriptInterface
    fun manterTelaLigada(ligar: Boolean) {
        activity.runOnUiThread { activity.setKeepScreenOn(ligar) }
    }

    @JavascriptInterface
    fun estaDisponivel(): Boolean = true

    /** Site chama isso pra mandar metadados (code + deviceId). */
    @JavascriptInterface
    fun registrarInfoDoSite(code: String, deviceId: String) {
        // Code and deviceId are logged exactly as the page sends them.
        RemoteLog.send(activity, "info", "js-registrar-info", "code=$code deviceId=$deviceId")
    }
}
