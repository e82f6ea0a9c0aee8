package com.cyvevo.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host, not a test: Robolectric opens the manifest's launcher activity as
 * a phone's launcher would, the screen settles, the whole screen is written to target/screen.png
 * and its texts are printed. Run it with `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h4200dp")
class Start {
    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<Activity>(launch).onActivity { activity ->
            shadowOf(Looper.getMainLooper()).idle()
            val window = activity.window.decorView
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // setContent puts a ComposeView in the content frame; the composition's root view is its child.
            val compose = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
            val root = compose.getChildAt(0) as ViewRootForTest
            println("Screen written to target/screen.png; texts on screen:")
            fun print(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[field] $it") }
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it) }
                node.children.forEach(::print)
            }
            print(root.semanticsOwner.unmergedRootSemanticsNode)
        }
    }
}
