package br.com.prirenia.kiosk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import android.webkit.WebView

/** Captura informações estáticas do tablet (modelo, OS, WebView version). */
object DeviceProbe {
    /** Snapshot de campos importantes pra QA. */
    fun snapshot(context: Context): Map<String, String> {
        val metrics = DisplayMetrics().also {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getMetrics(it)
        }
        // On API 26+ the WebView provider in use is queried; older versions look up the standard
        // package by name, where "missing" means it is not installed.
        val webViewVersion = try {
            if (Build.VERSION.SDK_INT >= 26) {
                WebView.getCurrentWebViewPackage()?.versionName ?: "none"
            } else {
                val info = context.packageManager.getPackageInfo("com.google.android.webview", 0)
                info.versionName ?: "unknown"
            }
        } catch (_: PackageManager.NameNotFoundException) {
            "missing"
        } catch (_: Throwable) {
            "error"
        }
        return mapOf(
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "device" to Build.DEVICE,
            "product" to Build.PRODUCT,
            "sdk" to Build.VERSION.SDK_INT.toString(),
            "release" to (Build.VERSION.RELEASE ?: "?"),
            "webView" to webViewVersion,
            "density" to metrics.density.toString(),
            "width" to metrics.widthPixels.toString(),
            "height" to metrics.heightPixels.toString(),
            "fingerprint" to Build.FINGERPRINT.take(80),
        )
    }

    /** Versão "humana" do snapshot, pra mostrar na tela. */
    fun humanLabel(probe: Map<String, String>): String {
        // A missing key is appended as the text "null", not skipped.
        val sb = StringBuilder()
        sb.append(probe["manufacturer"]).append(" ").append(probe["model"]).append("\n")
        sb.append("Android ").append(probe["release"])
          .append("  API ").append(probe["sdk"]).append("\n")
        sb.append("WebView ").append(probe["webView"]).append("\n")
        // Example line: 1920×1200 @1.5.
        sb.append(probe["width"]).append("×").append(probe["height"])
          .append(" @").append(probe["density"])
        return sb.toString()
    }
}
