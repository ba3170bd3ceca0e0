/*
 * Launches whichever activity the package's launch intent names and runs the main looper's pending
 * work. It then prints the activity's short class name, the URL its WebView loaded and the label
 * text. The cast to MainActivity makes it fail if the launch intent names another activity.
 */
package br.com.prirenia.kiosk

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start, not a test: launches the app as Android's launcher does and prints the screen. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val kiosk = Robolectric.buildActivity(type, intent).setup().get() as MainActivity
        // Runs only tasks already due, so the 30 s watchdog does not run here.
        shadowOf(app.mainLooper).idle()
        println("${kiosk.componentName.shortClassName} page: ${shadowOf(kiosk.webView).lastLoadedUrl}")
        println(kiosk.label.text)
    }
}
