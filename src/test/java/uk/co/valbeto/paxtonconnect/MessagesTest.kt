/*
 * Plays the web app: connect opens a WebSocket client to the port the app's server last took, and
 * message builds its JSON requests. Each test launches the app before connecting, so lastPort
 * belongs to the running app. The last test plays custom-tab navigation events through the fake
 * browser session and checks when the app returns to the site list.
 */
package uk.co.valbeto.paxtonconnect

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsCallback
import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import uk.co.valbeto.domain.enumeration.InternalNotificationTypeEnum
import uk.co.valbeto.domain.interactor.PortScanner
import uk.co.valbeto.domain.router.InternalNotificationManager
import uk.co.valbeto.paxtonconnect.AppStartTest.Companion.installCustomTabsBrowser
import uk.co.valbeto.paxtonconnect.AppStartTest.Companion.launch
import uk.co.valbeto.paxtonconnect.AppStartTest.Companion.loginToValbeto10
import uk.co.valbeto.paxtonconnect.AppStartTest.Companion.servePdf
import uk.co.valbeto.paxtonconnect.AppStartTest.Companion.waitUntil
import uk.co.valbeto.paxtonconnect.enumeration.IntentKeyEnum
import uk.co.valbeto.paxtonconnect.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonconnect.view.P10CustomTabView
import uk.co.valbeto.paxtonconnect.view.SiteListActivity

/**
 * Messages from the Valbeto10 web app over the loopback WebSocket, and the Valbeto10 custom tab.
 */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {

    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Held so tearDown can close the connection even when an assertion fails; it stays null in
     * tests that never connect.
     */
    private var client: WebSocketClient? = null

    @Before
    fun setUp() = AppStartTest.forgetFileProviderRoots()

    @After
    fun tearDown() {
        client?.closeBlocking()
    }

    /** Connects to the app's WebSocket server as the web app does. */
    private fun connect(): WebSocketClient {
        val ws = object : WebSocketClient(URI("ws://localhost:${PortScanner.lastPort}")) {
            override fun onOpen(handshake: ServerHandshake?) {}
            override fun onMessage(message: String?) {}
            override fun onClose(code: Int, reason: String?, remote: Boolean) {}
            override fun onError(ex: Exception?) {}
        }
        // connectBlocking waits up to 10 s for the handshake; check fails the test if it did not
        // open.
        check(ws.connectBlocking(10, TimeUnit.SECONDS))
        client = ws
        return ws
    }

    /**
     * Nothing is escaped, so data must not contain quotes; message("logout", null) gives
     * {"direction":"request","command":"logout"}, and non-null data adds ,"data":"…".
     */
    private fun message(command: String, data: String?) =
        "{\"direction\":\"request\",\"command\":\"$command\"" + (data?.let { ",\"data\":\"$it\"" } ?: "") + "}"

    @Test
    fun localeMessageIsStoredAndUsedInTheNextSignInUrl() {
        shadowOf(launch()).clearNextStartedActivities()
        connect().send(message("updateP10Locale", "fr-FR"))
        waitUntil { PreferencesInteractor.getP10Locale(ctx) == "fr-FR" }
        val url = loginToValbeto10().getStringExtra(IntentKeyEnum.LaunchUrl.key)!!
        // The stored locale must end the sign-in URL; the URL is the assertion message, so a
        // failure shows it.
        assertTrue(url, url.endsWith("&locale=fr-FR"))
    }

    @Test
    fun pdfHelpAndLogoutMessagesAreHandledAndBadOnesDropped() {
        val list = launch()
        shadowOf(list).clearNextStartedActivities()
        val events = mutableListOf<InternalNotificationTypeEnum>()
        InternalNotificationManager.registerNotificationListener("test") { _, type -> events.add(type) }
        val ws = connect()

        // Two bad messages come first, a createPdf without data and a line that is not JSON;
        // neither may stop the valid createPdf after them from being handled.
        ws.send(message("createPdf", null))
        ws.send("not json")
        ws.send(message("createPdf", "data:application/pdf;base64,JVBERi0xLjQgcmVwb3J0"))
        waitUntil { shadowOf(list).peekNextStartedActivity() != null }
        // The decoded bytes are written as Report.pdf in filesDir and opened through the
        // FileProvider content URI.
        assertEquals("%PDF-1.4 report", File(ctx.filesDir, "Report.pdf").readText())
        assertEquals("content://uk.co.valbeto.ValbetoConnect.provider/files/Report.pdf", shadowOf(list).nextStartedActivity.dataString)

        var gone = ""
        // The help PDF is fetched from a local HTTP server and opened as Help.pdf; the URL is kept
        // so it can be sent again once the server has stopped.
        servePdf("%PDF-1.4 help".toByteArray()) { url ->
            ws.send(message("openHelpPage", url))
            waitUntil { shadowOf(list).peekNextStartedActivity() != null }
            gone = url
        }
        assertEquals("content://uk.co.valbeto.ValbetoConnect.provider/files/Help.pdf", shadowOf(list).nextStartedActivity.dataString)
        // Waiting 200 ms and idling again gives a second open time to appear before the check that
        // there is none.
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
        assertNull("the help PDF opens once", shadowOf(list).nextStartedActivity)

        // Help from a server that is gone is logged, and the app goes on.
        val crashes = mutableListOf<Throwable>()
        // Crashes on the app's other threads reach the default handler, so it is swapped to
        // collect them and restored before asserting.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        ws.send(message("openHelpPage", gone))
        // Stops when the app logs under the CommunicationPresenter tag or a thread crashes; only
        // the no-crash outcome passes.
        waitUntil { crashes.isNotEmpty() || ShadowLog.getLogsForTag("CommunicationPresenter").isNotEmpty() }
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(emptyList<Throwable>(), crashes)

        ws.send(message("logout", null))
        waitUntil { InternalNotificationTypeEnum.Logout in events }
        // The whole list is compared, so an extra or missing notification, or a different order,
        // fails the test.
        assertEquals(listOf(InternalNotificationTypeEnum.AppBackgroundedByUi, InternalNotificationTypeEnum.AppBackgroundedByUi,
            InternalNotificationTypeEnum.AppBackgroundedByUi, InternalNotificationTypeEnum.Logout), events)
        InternalNotificationManager.unregisterNotificationListener("test")
    }

    @Test
    fun valbeto10LoginOpensCustomTabWhoseTimersAndLogoutReturnToTheList() {
        val session = installCustomTabsBrowser()
        val tab = loginToValbeto10()
        assertEquals(Intent.ACTION_VIEW, tab.action)
        // With a browser present, login opens a VIEW intent carrying the custom-tabs session extra
        // instead of WebViewActivity.
        assertTrue(tab.dataString!!.startsWith("https://accessremote.example/ABC123/#/app?valbetoToken="))
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        val list = launch()
        shadowOf(list).clearNextStartedActivities()
        // Plays one navigation event on the captured session and runs what the app posted in
        // reply.
        fun event(type: Int) {
            session[0]!!.onNavigationEvent(type, null)
            ShadowLooper.idleMainLooper()
        }

        event(CustomTabsCallback.TAB_HIDDEN)
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        event(CustomTabsCallback.TAB_SHOWN)
        assertNull(shadowOf(list).nextStartedActivity)

        // A tab opened again while the last one's close timer runs starts afresh.
        event(CustomTabsCallback.TAB_HIDDEN)
        P10CustomTabView.openP10View(list, tab.dataString!!)
        // Cleared so only an activity started by a timer can be seen, not the reopen's VIEW
        // intent.
        shadowOf(list).clearNextStartedActivities()
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        event(CustomTabsCallback.TAB_SHOWN)
        assertNull(shadowOf(list).nextStartedActivity)

        event(CustomTabsCallback.TAB_HIDDEN)
        // 61 s hidden is enough while 30 s was not, so the close delay is above 30 s and at most
        // 61 s.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        event(CustomTabsCallback.TAB_SHOWN)
        val back = shadowOf(list).nextStartedActivity
        assertEquals(SiteListActivity::class.java.name, back.component!!.className)
        // The timer's return carries no flags, while logout below clears the stack above the list
        // with FLAG_ACTIVITY_CLEAR_TOP.
        assertEquals(0, back.flags)

        connect().send(message("logout", null))
        waitUntil { shadowOf(list).peekNextStartedActivity() != null }
        val logout = shadowOf(list).nextStartedActivity
        assertEquals(SiteListActivity::class.java.name, logout.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, logout.flags)
    }
}
