/*
 * The start runner (the host's part only, not app code): starts MainActivity under Robolectric, which
 * stands in for the phone, with the stand-ins of stubs/ running, then prints what the player screen
 * shows and writes a picture of it to target/player-screen.png. Run it as the README says.
 */
package com.sollerix.host

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.sollerix.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    init { Host.install() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        val picture = File("target/player-screen.png")
        picture.parentFile.mkdirs()
        picture.outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Player screen written to ${picture.absolutePath}")
    }
}
