package uk.co.valbeto.paxtonconnect

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import uk.co.valbeto.paxtonconnect.view.SitePickerActivity

/**
 * The start: the launcher activity named in the manifest, run as the phone runs it. The README's
 * start command runs this class, which prints the screen the app lands on.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startWithNoSitesOpensSitePicker() {
        val launcher = launch()
        val next = follow(launcher)
        printScreen(next)
        assertEquals(SitePickerActivity::class.java, next.javaClass)
    }

    companion object {
        /** Starts the app's launcher activity from the manifest. */
        fun launch(): Activity {
            val ctx = RuntimeEnvironment.getApplication()
            val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(type, intent).setup().get().also { ShadowLooper.idleMainLooper() }
        }

        /** Starts the activity that [from] asked for, as the system would. */
        fun follow(from: Activity): Activity {
            val intent: Intent = shadowOf(from).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(type, intent).setup().get().also { ShadowLooper.idleMainLooper() }
        }

        /** Runs the main looper until [done] holds: replies from the stand-in arrive on other threads. */
        fun waitUntil(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 20000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
                ShadowLooper.idleMainLooper()
            }
        }

        fun printScreen(activity: Activity) {
            val texts = mutableListOf<String>()
            fun walk(view: View) {
                if (!view.isShown) return
                if (view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty())) {
                    texts.add(if (view.text.isNotEmpty()) view.text.toString() else "[${view.hint}]")
                } else if (view.isClickable && view.contentDescription != null) {
                    texts.add("(${view.contentDescription})")
                }
                if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
            walk(activity.window.decorView)
            println("Screen: ${activity.javaClass.simpleName} ${texts.joinToString(" | ")}")
        }
    }
}
