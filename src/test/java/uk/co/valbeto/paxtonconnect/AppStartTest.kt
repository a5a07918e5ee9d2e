/*
 * Starts the app in Robolectric as the phone would and holds the companion helpers that the other
 * test classes import. launch starts the manifest's launcher activity, follow starts whatever an
 * activity queued, and the login helpers build on those two. waitUntil lets replies from worker
 * threads reach the main looper. The fake browser, the PDF server and the FileProvider reset serve
 * MessagesTest.
 */
package uk.co.valbeto.paxtonconnect

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.support.customtabs.ICustomTabsCallback
import android.support.customtabs.ICustomTabsService
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import uk.co.valbeto.domain.enumeration.SiteType
import uk.co.valbeto.paxtonconnect.entity.Site
import uk.co.valbeto.paxtonconnect.enumeration.IntentKeyEnum
import uk.co.valbeto.paxtonconnect.view.SettingsActivity
import uk.co.valbeto.paxtonconnect.view.SiteLoginActivity
import uk.co.valbeto.paxtonconnect.view.SitePickerActivity
import uk.co.valbeto.paxtonconnect.view.WebViewActivity
import uk.co.valbeto.paxtonconnect.view.WebViewLauncherActivity

/**
 * The start: the launcher activity named in the manifest, run as the phone runs it. The README's
 * start command runs this class, which prints the screen the app lands on.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startWithNoSitesOpensSitePicker() {
        // The launcher does not show the picker itself; with no stored sites it starts another
        // activity, and follow brings that one up.
        val launcher = launch()
        val next = follow(launcher)
        printScreen(next)
        assertEquals(SitePickerActivity::class.java, next.javaClass)
    }

    @Test
    fun eachScreenOpensFromItsOwnIntent() {
        val ctx = RuntimeEnvironment.getApplication()
        val site = Site(SiteType.Net2, "cloudsite.example", "demo01", "alice", accessToken = "", bearerToken = "token")
        // Each screen is paired with the extras it reads at start; setClass adds the component,
        // and the assertion message is the class name, so a failure says which screen did not
        // show.
        val screens = mapOf(
            SitePickerActivity::class.java to Intent(),
            SiteLoginActivity::class.java to Intent().putExtra(IntentKeyEnum.SiteType.key, SiteType.Valbeto10),
            SettingsActivity::class.java to Intent(),
            WebViewActivity::class.java to Intent().putExtra(IntentKeyEnum.Site.key, site)
                .putExtra(IntentKeyEnum.LaunchUrl.key, "https://demo01.cloudsite.example"),
            WebViewLauncherActivity::class.java to Intent().putExtra("launchUri", "https://demo01.cloudsite.example")
        )
        for ((type, intent) in screens) {
            val activity = Robolectric.buildActivity(type, intent.setClass(ctx, type)).setup().get()
            printScreen(activity)
            assertTrue(type.simpleName, activity.window.decorView.isShown)
        }
    }

    companion object {
        /** Starts the app's launcher activity from the manifest. */
        fun launch(): Activity {
            val ctx = RuntimeEnvironment.getApplication()
            // getLaunchIntentForPackage reads the manifest's launcher entry; the !! fails the test
            // when there is none.
            return start(ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!)
        }

        /** Starts the activity that [from] asked for, as the system would. */
        fun follow(from: Activity): Activity = start(shadowOf(from).nextStartedActivity)

        private fun start(intent: Intent): Activity {
            // The class is looked up from the intent's component, so only explicit intents can be
            // started; the cast is unchecked because forName returns Class<*>.
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() runs create, start and resume; idling the main looper afterwards runs work
            // the activity posted, such as starting the next screen, so nextStartedActivity is
            // filled in.
            return Robolectric.buildActivity(type, intent).setup().get().also { ShadowLooper.idleMainLooper() }
        }

        /** Runs the main looper until [done] holds: replies from the stand-in arrive on other threads. */
        fun waitUntil(done: () -> Boolean) {
            // Gives up after 20 seconds; with 20 ms sleeps that is about 1000 polls before check
            // throws IllegalStateException with "timed out".
            val end = System.currentTimeMillis() + 20000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
                // Runs callbacks that other threads posted to the main thread since the last poll,
                // which is how a reply changes what done() sees.
                ShadowLooper.idleMainLooper()
            }
        }

        fun openLogin(type: SiteType): Activity {
            val picker = follow(launch())
            // Every type but SiteType.Net2 clicks the P10 image.
            picker.findViewById<android.view.View>(if (type == SiteType.Net2) R.id.selector_image_net2 else R.id.selector_image_p10).performClick()
            // The picker must finish itself after the click; follow then starts the login screen
            // it queued.
            assertTrue(picker.isFinishing)
            return follow(picker)
        }

        fun Activity.type(id: Int, text: String) = findViewById<android.widget.EditText>(id).setText(text)

        fun Activity.loginButton() = findViewById<android.widget.Button>(R.id.login_button_login)

        /** Presses Login and waits for the screen that opens or the dialog that shows. */
        fun pressLogin(login: Activity): String? {
            assertTrue(login.loginButton().isEnabled)
            // Clears dialogs from earlier presses so an old one is not taken as this press's
            // result.
            ShadowAlertDialog.reset()
            login.loginButton().performClick()
            // peek does not consume the started intent, so the caller can still take it with
            // nextStartedActivity.
            waitUntil { shadowOf(login).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null }
            // Null means no dialog showed, which callers treat as a successful login.
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog?
            return dialog?.let { shadowOf(it).message.toString() }
        }

        /** Logs in to the stand-in's Valbeto10 site through the screens; returns what login opened. */
        fun loginToValbeto10(): Intent {
            val login = openLogin(SiteType.Valbeto10)
            login.type(R.id.login_input_siteUrl, "https://accessremote.example/ABC123")
            login.type(R.id.login_input_email, "bob@example.com")
            login.type(R.id.login_input_password, "P10Secret")
            // Fails here when login showed a failure dialog.
            check(pressLogin(login) == null)
            return shadowOf(login).nextStartedActivity
        }

        /** Plays a browser with a custom-tabs service, through Robolectric's package manager and bindService. */
        fun installCustomTabsBrowser(): Array<ICustomTabsCallback?> {
            val browser = "com.android.chrome"
            val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            // Registers a package that answers a web VIEW intent, which is how the custom-tabs
            // helper looks for a browser.
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.test-url.com")),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = browser; name = "Main" } })
            val service = ComponentName(browser, "TabsService")
            pm.addServiceIfNotPresent(service)
            // The service needs the custom-tabs action filter to count as a provider, and binding
            // to it returns the stub below.
            pm.addIntentFilterForService(service, IntentFilter("android.support.customtabs.action.CustomTabsService"))
            // A one-slot array so the stub can store the session callback and the caller can read
            // it after the app binds; it stays null until newSession runs.
            val session = arrayOfNulls<ICustomTabsCallback>(1)
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, object : ICustomTabsService.Stub() {
                override fun warmup(flags: Long) = true
                override fun newSession(callback: ICustomTabsCallback?) = true.also { session[0] = callback }
                override fun newSessionWithExtras(callback: ICustomTabsCallback?, extras: Bundle?) = newSession(callback)
                override fun mayLaunchUrl(c: ICustomTabsCallback?, u: Uri?, e: Bundle?, o: MutableList<Bundle>?) = true
                override fun extraCommand(name: String?, args: Bundle?): Bundle? = null
                override fun updateVisuals(c: ICustomTabsCallback?, b: Bundle?) = false
                override fun requestPostMessageChannel(c: ICustomTabsCallback?, u: Uri?) = false
                override fun requestPostMessageChannelWithExtras(c: ICustomTabsCallback?, u: Uri?, e: Bundle?) = false
                override fun postMessage(c: ICustomTabsCallback?, m: String?, e: Bundle?) = 0
                override fun validateRelationship(c: ICustomTabsCallback?, r: Int, u: Uri?, e: Bundle?) = false
                override fun receiveFile(c: ICustomTabsCallback?, u: Uri?, p: Int, e: Bundle?) = false
            })
            return session
        }

        /** The rows that a RecyclerView lays out. */
        fun rows(activity: Activity, id: Int): List<View> {
            val recycler = activity.findViewById<RecyclerView>(id)
            // measure(0, 0) passes an UNSPECIFIED spec and layout gives a 1000 × 4000 box, so the
            // RecyclerView creates and binds rows; only rows that fit in that box come back.
            recycler.measure(0, 0)
            recycler.layout(0, 0, 1000, 4000)
            return (0 until recycler.childCount).map { recycler.getChildAt(it) }
        }

        /** Serves [pdf] from a local HTTP server while [use] runs with its URL. */
        fun servePdf(pdf: ByteArray, use: (String) -> Unit) {
            // Port 0 lets the system pick a free loopback port, read back from server.address;
            // backlog 0 takes the default.
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/help.pdf") { it.sendResponseHeaders(200, pdf.size.toLong()); it.responseBody.use { out -> out.write(pdf) } }
            server.start()
            try {
                use("http://localhost:${server.address.port}/help.pdf")
            } finally {
                // Stopped in finally so the port closes even when use throws; after this, requests
                // to the URL fail.
                server.stop(0)
            }
        }

        /** FileProvider keeps its roots across tests, while each test gets new app folders. */
        fun forgetFileProviderRoots() {
            // sCache is a private static map, so it is reached by reflection and read with
            // get(null); clearing it makes FileProvider build its roots again from the current
            // app's folders.
            val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            cache.isAccessible = true
            (cache.get(null) as MutableMap<*, *>).clear()
        }

        fun printScreen(activity: Activity) {
            val texts = mutableListOf<String>()
            fun walk(view: View) {
                // A hidden view is skipped along with all its children.
                if (!view.isShown) return
                // A TextView with text prints it, and one with only a hint prints the hint in
                // brackets; such a TextView never also prints its content description.
                if (view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty())) {
                    texts.add(if (view.text.isNotEmpty()) view.text.toString() else "[${view.hint}]")
                } else if (view.isClickable && view.contentDescription != null) {
                    texts.add("(${view.contentDescription})")
                }
                if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
            walk(activity.window.decorView)
            // Prints one line such as "Screen: X a | [b] | (c)", with texts in depth-first order.
            println("Screen: ${activity.javaClass.simpleName} ${texts.joinToString(" | ")}")
        }
    }
}
