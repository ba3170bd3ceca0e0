/*
 * Runs the kiosk page full-screen in a WebView, with a device label over it until the first load
 * finishes and a JS bridge that lets the page report that it is alive and set screen flags. A
 * main-looper watchdog compares the uptime of the last report against a 60 s limit. Both that
 * silence and any uncaught exception end in openFailsafe, which replaces the whole task with
 * FailsafeActivity.
 */
package br.com.prirenia.kiosk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

/** O kiosk: a página em tela cheia com a ponte JS; a FailsafeActivity se ela silencia ou o app cai. */
class MainActivity : Activity() {
    lateinit var webView: WebView
    lateinit var label: TextView

    // Uptime of the last keepAlive; 0 (never judged) until the first one.
    @Volatile private var lastAlive = 0L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs every 30 s from creation, so silence is caught 60 to 90 s after the last report. With a
     * report at 100 s, the checks at 130 and 160 pass (160 is exactly 60, not over) and the check
     * at 190 fires.
     */
    private val watchdog = object : Runnable {
        override fun run() {
            if (lastAlive > 0 && SystemClock.uptimeMillis() - lastAlive > 60_000) {
                // Zeroing disarms the check until the next report, so one silence opens the
                // failsafe once rather than every 30 s.
                lastAlive = 0
                val trace = "keepAlive: página em silêncio há mais de 60s"
                RemoteLog.send(this@MainActivity, "error", "keepalive", trace)
                openFailsafe(trace)
            }
            handler.postDelayed(this, 30_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_PrireNia)
        super.onCreate(savedInstanceState)
        // The failsafe is started before the process is killed; the reverse order would leave
        // nothing to show the stack.
        Thread.setDefaultUncaughtExceptionHandler { _, e ->
            openFailsafe(Log.getStackTraceString(e))
            Process.killProcess(Process.myPid())
        }
        label = TextView(this).apply {
            text = DeviceProbe.humanLabel(DeviceProbe.snapshot(this@MainActivity))
            setTextColor(getColor(R.color.white))
            setBackgroundColor(getColor(R.color.probe_blue))
        }
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Keeps navigation in the WebView.
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    label.visibility = View.GONE
                }
            }
            // Pages reach the bridge as a global object named JS_NAME, and the tests look it up by
            // the same name.
            addJavascriptInterface(KioskJsBridge(this@MainActivity), JS_NAME)
        }
        setContentView(FrameLayout(this).apply {
            addView(webView)
            // Added after the WebView, so it draws on top, centered.
            addView(label, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        })
        webView.loadUrl(getString(R.string.home_url))
        handler.postDelayed(watchdog, 30_000)
    }

    override fun onDestroy() {
        // Without this the runnable keeps reposting itself after the activity is gone.
        handler.removeCallbacks(watchdog)
        super.onDestroy()
    }

    /** Runs on the WebView's thread: touches no view. */
    fun notePageAlive() {
        lastAlive = SystemClock.uptimeMillis()
    }

    fun enterImmersive() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    fun setKeepScreenOn(on: Boolean) {
        val flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        if (on) window.addFlags(flag) else window.clearFlags(flag)
    }

    private fun openFailsafe(trace: String) {
        // CLEAR_TASK takes effect only with NEW_TASK and drops the kiosk from the task, so Back
        // cannot return to it.
        startActivity(
            Intent(this, FailsafeActivity::class.java)
                .putExtra(FailsafeActivity.EXTRA_TRACE, trace)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
    }

    companion object {
        const val JS_NAME = "PrireNiaKiosk"
    }
}
