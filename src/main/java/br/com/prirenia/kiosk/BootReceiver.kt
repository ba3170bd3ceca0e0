package br.com.prirenia.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/** Liga o app automaticamente quando o tablet reinicia.
 *
 * - Delay de 15s antes do startActivity.
 * - goAsync + FLAG_ACTIVITY_NEW_TASK: aceita Activity em background.
 * - Envia um log à API com o tipo de broadcast recebido — assim
 *   mesmo que tudo falhe, conseguimos rastrear se o booted chegou.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or null action exits before any log; no action is filtered, so any
        // delivered broadcast schedules the start.
        intent ?: return
        val action = intent.action ?: return
        RemoteLog.send(context, "info", "boot", "receiver $action", DeviceProbe.snapshot(context))
        // goAsync keeps the broadcast pending until finish() runs, so the 15-second delayed start
        // survives after onReceive returns.
        val pending = goAsync()
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                context.startActivity(
                    Intent(context, MainActivity::class.java).apply {
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP,
                        )
                    },
                )
                RemoteLog.send(context, "info", "boot", "startActivity after delay")
            } catch (t: Throwable) {
                RemoteLog.send(context, "error", "boot", "startActivity failed: ${t.message}")
            } finally {
                // Runs after success or failure alike, so the pending result is always finished
                // exactly once.
                pending.finish()
            }
        }, 15_000L)
    }

}
