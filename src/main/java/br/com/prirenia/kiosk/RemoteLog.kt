/*
 * Posts one JSON log record per call to the ingest_url endpoint. The body is built on the caller's
 * thread and the POST runs on a new daemon thread, so callers never wait on the network, and
 * errors only reach logcat.
 */
package br.com.prirenia.kiosk

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** Manda cada log à API (ingest_url) como JSON, fora da thread de quem chama; falha vai pro logcat. */
object RemoteLog {
    private const val TAG = "RemoteLog"

    fun send(
        context: Context,
        level: String,
        event: String,
        message: String,
        extra: Map<String, String> = emptyMap(),
    ) {
        val url = context.getString(R.string.ingest_url)
        // JSONObject escapes quotes and newlines in the message and extra values.
        val body = JSONObject()
            .put("level", level)
            .put("event", event)
            .put("message", message)
            .put("extra", JSONObject(extra))
            .toString()
            .toByteArray()
        thread(isDaemon = true, name = TAG) {
            // Every throwable is caught because one that escaped would reach the default handler
            // MainActivity installs, opening the failsafe.
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body) }
                // Reading the response code is what sends the request and waits for the reply.
                val code = conn.responseCode
                if (code !in 200..299) Log.w(TAG, "$event: HTTP $code")
            } catch (t: Throwable) {
                Log.w(TAG, "$event: ${t.message}")
            }
        }
    }
}
