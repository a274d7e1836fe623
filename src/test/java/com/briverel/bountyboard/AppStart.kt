package com.briverel.bountyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import bbstub.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the app as its host starts it (MainActivity under Robolectric),
 * against the stub server, and a PNG of what the screen shows (`-Dbb.png`, default
 * target/screen.png). Not part of the test suite: run it by name.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val stub = StubServer().start()
        val app = ApplicationProvider.getApplicationContext<BountyBoardApp>()
        app.container.setBaseUrl(stub.baseUrl)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File(System.getProperty("bb.png", "target/screen.png"))
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Saved the screen to ${out.absolutePath}")
            }
        }
        stub.shutdown()
    }
}
