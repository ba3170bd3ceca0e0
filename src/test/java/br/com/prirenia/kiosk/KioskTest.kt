/*
 * Drives the kiosk under Robolectric against a local HTTP server bound to the ingest_url port,
 * which queues each posted JSON body so tests can wait for specific log events. Activities are
 * launched through the package's launch intent. The JS bridge is fetched from the shadow WebView
 * by its interface name, and delayed work runs by advancing the main looper's clock. Tests then
 * check the next started activity, its exact flags and its trace extra.
 */
package br.com.prirenia.kiosk

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.measureTimeMillis

@RunWith(RobolectricTestRunner::class)
class KioskTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ingest = URL(app.getString(R.string.ingest_url))
    private val logs = LinkedBlockingQueue<JSONObject>()
    /**
     * Binds localhost on ingest_url's port so RemoteLog's posts arrive here; a backlog of 0 means
     * the system default.
     */
    private val api = HttpServer.create(InetSocketAddress("localhost", ingest.port), 0)
    private val clearTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

    /**
     * Advances the paused main looper's clock and runs everything that falls due, including the 30
     * s watchdog.
     */
    private fun idle(seconds: Long) = shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(seconds))

    @Before
    fun startApi() {
        api.createContext(ingest.path) {
            logs.add(JSONObject(it.requestBody.readBytes().decodeToString()))
            // Status 204 with length -1 answers with no body.
            it.sendResponseHeaders(204, -1)
            it.close()
        }
        api.start()
    }

    @After
    fun stopApi() = api.stop(0)

    // Passes over earlier tests' logs.
    private fun log(event: String): JSONObject {
        // If a log never arrives, poll returns null after 5 s and the !! fails the test.
        while (true) logs.poll(5, TimeUnit.SECONDS)!!.let { if (it["event"] == event) return it }
    }

    private fun kiosk(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() takes the activity through create, start, resume and visible.
        return buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun MainActivity.bridge() =
        shadowOf(webView).getJavascriptInterface(MainActivity.JS_NAME) as KioskJsBridge

    private fun started(type: Class<*>, flags: Int): String? {
        val started = shadowOf(app).nextStartedActivity
        assertEquals(type.name, started.component!!.className)
        assertEquals(flags, started.flags)
        // Each call consumes the started intent, so the next call sees the following start, or
        // null.
        return started.getStringExtra(FailsafeActivity.EXTRA_TRACE)
    }

    @Test
    fun launchLoadsHomeWithBridgeAndLabel() {
        val kiosk = kiosk()
        val web = shadowOf(kiosk.webView)
        assertEquals(app.getString(R.string.home_url), web.lastLoadedUrl)
        assertTrue(kiosk.bridge().estaDisponivel())
        assertEquals("robolectric robolectric\nAndroid 15  API 35\nWebView none\n320×470 @1.0", kiosk.label.text)
        assertEquals(View.VISIBLE, kiosk.label.visibility)
        // The shadow WebView loads nothing, so the page-finished callback is fired by hand.
        web.webViewClient.onPageFinished(kiosk.webView, web.lastLoadedUrl)
        assertEquals(View.GONE, kiosk.label.visibility)
    }

    @Test
    fun logsReachTheApiAsJson() {
        RemoteLog.send(app, "warn", "t", "a \"b\"\nc", mapOf("model" to "X"))
        val sent = log("t")
        assertEquals("warn a \"b\"\nc X", "${sent["level"]} ${sent["message"]} ${sent.getJSONObject("extra")["model"]}")
        val bridge = kiosk().bridge()
        bridge.report("info", "click", "ok")
        // The bridge is expected to prefix its event names with js-.
        assertEquals("ok", log("js-click")["message"])
        bridge.registrarInfoDoSite("C1", "D9")
        assertEquals("code=C1 deviceId=D9", log("js-registrar-info")["message"])
    }

    @Test
    fun sendToAHangingApiNeitherThrowsNorBlocks() {
        api.stop(0)
        // The bare ServerSocket takes connections into its backlog but never replies, so a send on
        // the caller's thread would hang until the 10 s timeouts. The call must return in under a
        // second.
        ServerSocket(ingest.port).use { assertTrue(measureTimeMillis { RemoteLog.send(app, "info", "t", "m") } < 1000) }
    }

    @Test
    fun silenceAfterKeepAliveOpensFailsafe() {
        val bridge = kiosk().bridge()
        // Before any keepAlive the watchdog is disarmed, so 200 s of silence start nothing.
        idle(200)
        // Gaps of 45 s stay under the 60 s limit.
        repeat(4) {
            bridge.keepAlive()
            idle(45)
        }
        assertNull(shadowOf(app).nextStartedActivity)
        // The last report came 335 s after creation. In these 50 s the check at 390 sees 55 s and
        // passes, and the check at 420 sees 85 s and fires.
        idle(50)
        assertEquals(started(FailsafeActivity::class.java, clearTask), log("keepalive")["message"])
    }

    @Test
    fun crashOpensFailsafeWithTheStack() {
        kiosk()
        // Calls the installed handler directly on the test thread instead of throwing.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), Error("boom"))
        assertTrue(started(FailsafeActivity::class.java, clearTask)!!.startsWith("java.lang.Error: boom\n\tat "))
    }

    @Test
    fun bridgeSetsScreenOnAndImmersive() {
        val kiosk = kiosk()
        kiosk.bridge().manterTelaLigada(true)
        assertEquals(FLAG_KEEP_SCREEN_ON, kiosk.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        kiosk.bridge().manterTelaLigada(false)
        assertEquals(0, kiosk.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        kiosk.bridge().entrarTelaCheia()
        val hidden = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        assertEquals(hidden, kiosk.window.decorView.systemUiVisibility and hidden)
    }

    @Test
    fun bootStartsKioskAfter15s() {
        // Across the direct onReceive with an empty intent and the real boot broadcast, the test
        // expects exactly one MainActivity start, at 15 s.
        BootReceiver().onReceive(app, Intent())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle(14)
        assertEquals("35", log("boot").getJSONObject("extra")["sdk"])
        assertNull(shadowOf(app).nextStartedActivity)
        idle(1)
        started(MainActivity::class.java, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("startActivity after delay", log("boot")["message"])
    }

    @Test
    fun failsafeShowsTraceAndReopensKiosk() {
        // Runs once without a trace, expecting the placeholder text, and once with a trace.
        for (trace in listOf(null, "stack!")) {
            val intent = Intent(app, FailsafeActivity::class.java).putExtra(FailsafeActivity.EXTRA_TRACE, trace)
            val root = buildActivity(FailsafeActivity::class.java, intent).setup().get()
                .findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            // The first child of child 2 holds the trace text, and clicking child 1 reopens the
            // kiosk.
            assertEquals(trace ?: "sem stack", ((root.getChildAt(2) as ViewGroup).getChildAt(0) as TextView).text)
            root.getChildAt(1).performClick()
            started(MainActivity::class.java, clearTask)
        }
        assertTrue(log("failsafe").getJSONObject("extra").has("model"))
    }
}
