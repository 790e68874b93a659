// Stand-in for the phone's screen and hands, for the start runner and the tests: reads the text that the app's
// windows show (Compose semantics), taps a text, types into a labelled field, lets time pass, takes a screenshot.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

object Phone {
    private fun roots(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow }.also { freshTest() }

    private var test: Any? = null
    /** Between tests Robolectric empties the main looper, which may drop the message or frame that Compose's main
     *  dispatcher (one per process) waits on; it would then never dispatch again. At a test's first step, run its queue. */
    private fun freshTest() {
        if (RuntimeEnvironment.getApplication() === test) return
        test = RuntimeEnvironment.getApplication()
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        (dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
            as Choreographer.FrameCallback).doFrame(System.nanoTime())
    }

    private fun composeRoots(v: View): List<ViewRootForTest> =
        (if (v is ViewRootForTest) listOf(v) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeRoots(g.getChildAt(it)) } } ?: emptyList())

    private fun SemanticsNode.tree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.tree() }

    private fun nodes(): List<SemanticsNode> =
        roots().flatMap(::composeRoots).flatMap { it.semanticsOwner.unmergedRootSemanticsNode.tree() }

    private fun SemanticsNode.text(): String? =
        config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
            ?: config.getOrNull(SemanticsProperties.EditableText)?.text
            ?: config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(prefix = "[", postfix = "]")

    /** The texts on screen, all windows, top to bottom. */
    fun texts(): List<String> = nodes().mapNotNull { n -> n.text()?.let { Triple(n.boundsInWindow.top, n.boundsInWindow.left, it) } }
        .sortedWith(compareBy({ it.first }, { it.second })).map { it.third }

    /** The last-drawn node that shows [label], to look closer (e.g. its text layout). */
    fun find(label: String): SemanticsNode? = nodes().lastOrNull { it.text() == label }

    /** Taps the last-drawn clickable node that shows [label] (a text, or a content description in brackets; an enabled one
     *  first), or the control on its row. */
    fun tap(label: String) {
        val shows = nodes().filter { n -> SemanticsActions.OnClick in n.config && n.tree().any { it.text() == label } }
        val hit = (shows.lastOrNull { SemanticsProperties.Disabled !in it.config } ?: shows.lastOrNull())
            // else the control beside the text (a radio button next to its option), as a finger would find it
            ?: nodes().lastOrNull { it.text() == label }?.boundsInWindow?.let { t ->
                nodes().filter { SemanticsActions.OnClick in it.config && t.center.y in it.boundsInWindow.top..it.boundsInWindow.bottom }
                    .minByOrNull { kotlin.math.abs(it.boundsInWindow.center.x - t.center.x) } }
            ?: error("nothing to tap shows '$label'; screen: ${texts()}")
        // a disabled control takes the tap and does nothing, as on a phone
        if (SemanticsProperties.Disabled !in hit.config) hit.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types [value] into the text field labelled (or already holding) [label]. */
    fun type(label: String, value: String) {
        val field = nodes().lastOrNull { n -> SemanticsActions.SetText in n.config && n.tree().any { it.text() == label } }
            ?: error("no field '$label'; screen: ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    /** Presses the phone's Back button in [activity]. */
    fun back(activity: ComponentActivity) {
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
    }

    /** Whether background threads get all of the app's time as real time, one to one (the start runner's choice);
     *  else a little of it, which keeps the tests fast. */
    var realTime = false

    /** Lets [ms] of the app's time pass on the main thread, giving background threads real time alongside. */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun settle(ms: Long = 1000) {
        freshTest()
        val looper = shadowOf(Looper.getMainLooper())
        val started = System.nanoTime() / 1_000_000
        repeat((ms / 100).toInt().coerceAtLeast(1)) { step ->
            Thread.sleep(if (realTime) (started + (step + 1) * 100 - System.nanoTime() / 1_000_000).coerceAtLeast(0) else 15)
            // Task by task up to 100 ms on, not idleFor: an endless animation (a Popup polls its position every frame, a
            // spinner) asks frame after frame and each frame moves the clock itself, so idleFor never ran out of due work.
            val end = SystemClock.uptimeMillis() + 100
            while (looper.nextScheduledTaskTime.let { it != Duration.ZERO && it.toMillis() <= end }) looper.runOneTask()
            SystemClock.setCurrentTimeMillis(maxOf(end, SystemClock.uptimeMillis()))
            // and each frame lays out what changed, as the phone's display would (here nothing draws on its own)
            roots().flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }
        }
    }

    /** Draws every window into one PNG. */
    fun screenshot(file: File): File {
        val views = roots()
        val bmp = Bitmap.createBitmap(views.first().width, views.first().height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for (v in views) {
            canvas.save()
            canvas.translate(((views.first().width - v.width) / 2).toFloat(), ((views.first().height - v.height) / 2).toFloat())
            v.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
