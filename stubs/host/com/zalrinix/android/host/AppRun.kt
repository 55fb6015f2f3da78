// The run command's entry (mvn test -Dtest=AppRun): starts the gateway replacement, launches
// MainActivity under Robolectric pointed at it, waits for the first screen, and writes a
// screenshot of it to target/screen.png. Robolectric is the host here; this is not a test.
package com.zalrinix.android.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zalrinix.android.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @Test
    fun run() {
        GatewayProcess.start(System.getProperty("gateway.config")).use { gateway ->
            gateway.pointApp(ApplicationProvider.getApplicationContext())
            Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
                val seconds = (System.getProperty("run.seconds") ?: "5").toLong()
                val end = System.currentTimeMillis() + seconds * 1000
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(50)
                }
                val root = controller.get().window.decorView.rootView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                root.draw(canvas)
                // Dialogs (the consent gate is one) have windows of their own: draw them on top, centred.
                for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
                    val view = dialog.window?.decorView ?: continue
                    canvas.save()
                    canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
                    view.draw(canvas)
                    canvas.restore()
                }
                val out = File("target/screen.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${out.absolutePath} (${gateway.url})")
            }
        }
    }
}
