/*
 * Opens WebViewActivity with a Site and launch URL as intent extras and drives its WebView through
 * Robolectric shadows. The shadow exposes the WebViewClient, the WebChromeClient and the
 * JavaScript interface registered as "sessionHandler", so tests call their callbacks directly
 * instead of loading pages. What the view hands to other apps is read back with
 * nextStartedActivity or nextStartedActivityForResult. setUp calls
 * AppStartTest.forgetFileProviderRoots before each test.
 */
package uk.co.valbeto.paxtonconnect

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import uk.co.valbeto.domain.enumeration.SiteType
import uk.co.valbeto.paxtonconnect.entity.Site
import uk.co.valbeto.paxtonconnect.enumeration.IntentKeyEnum
import uk.co.valbeto.paxtonconnect.enumeration.IntentRequestCode
import uk.co.valbeto.paxtonconnect.interactor.JavascriptInteractor
import uk.co.valbeto.paxtonconnect.view.WebViewActivity
import uk.co.valbeto.paxtonconnect.view.WebViewLauncherActivity

/**
 * The site web view, its JavaScript bridge and file upload, with Robolectric playing the web page,
 * dialer, PDF viewer and camera app.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewTest {

    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Two fixture sites: Net2 with a bearer token, and Valbeto10 given positionally, whose "1001"
     * and "p10-token" the injected script is expected to use as user id and access token.
     */
    private val net2 = Site(SiteType.Net2, "cloudsite.example", "demo01", "alice", accessToken = "", bearerToken = "net2-token")
    private val p10 = Site(SiteType.Valbeto10, "accessremote.example", "ABC123", "bob@example.com", "1001", "", "p10-token")

    @Before
    fun setUp() = AppStartTest.forgetFileProviderRoots()

    /**
     * A null site or URL leaves that extra out, which is how the missing-URL case is tested.
     */
    private fun open(site: Site?, url: String?): WebViewActivity {
        val intent = Intent(ctx, WebViewActivity::class.java)
        site?.let { intent.putExtra(IntentKeyEnum.Site.key, it) }
        url?.let { intent.putExtra(IntentKeyEnum.LaunchUrl.key, it) }
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    }

    private fun WebViewActivity.webView() = findViewById<WebView>(R.id.siteview_webview)

    @Test
    fun loadsTheSignInUrlAndInjectsTheTokenScript() {
        val web = open(net2, "https://demo01.cloudsite.example")
        val shadow = shadowOf(web.webView())
        assertEquals("https://demo01.cloudsite.example", shadow.lastLoadedUrl)
        val bridge = shadow.getJavascriptInterface("sessionHandler") as JavascriptInteractor
        // The bridge may emit the two JSON keys in either order, so one order is rewritten to the
        // other before comparing.
        assertEquals("var authTokenDetails = {\"accessToken\":\"net2-token\",\"mobilePlatform\":\"Android\"};",
            bridge.getAuthTokenDetails().replace("{\"mobilePlatform\":\"Android\",\"accessToken\":\"net2-token\"}",
                "{\"accessToken\":\"net2-token\",\"mobilePlatform\":\"Android\"}"))
        // Loading any resource makes the client evaluate the same script the bridge returns.
        shadow.webViewClient.onLoadResource(web.webView(), "https://demo01.cloudsite.example/app.js")
        assertEquals(bridge.getAuthTokenDetails(), shadow.lastEvaluatedJavascript)

        // For a Valbeto10 site the script writes the user id and access token into sessionStorage.
        val p10Web = open(p10, "https://accessremote.example/ABC123/#/app")
        shadowOf(p10Web.webView()).webViewClient.onLoadResource(p10Web.webView(), "https://accessremote.example/ABC123/main.js")
        val script = shadowOf(p10Web.webView()).lastEvaluatedJavascript
        assertTrue(script.contains("sessionStorage.setItem('DMS.USER_ID', 1001);"))
        assertTrue(script.contains("sessionStorage.setItem('DMS.ACCESS_TOKEN', 'p10-token');"))

        // Without a launch URL the activity finishes at once.
        assertTrue(open(net2, null).isFinishing)
    }

    @Test
    fun telLinksGoToTheDialerAndBackClosesTheView() {
        val web = open(net2, "https://demo01.cloudsite.example")
        // A minimal request whose only meaningful part is the tel: URL, which the client is
        // expected to take over by returning true.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("tel:01234567890")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(web.webView()).webViewClient.shouldOverrideUrlLoading(web.webView(), request))
        // The dialer is started for a result with the RingUser request code.
        val dial = shadowOf(web).nextStartedActivityForResult
        assertEquals(Intent.ACTION_VIEW, dial.intent.action)
        assertEquals("tel:01234567890", dial.intent.dataString)
        assertEquals(IntentRequestCode.RingUser.code, dial.requestCode)

        // The back key finishes the activity.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(web.isFinishing)
    }

    @Test
    fun closesOnScreenOffAndAfterTimeInTheBackground() {
        val web = open(p10, "https://accessremote.example/ABC123")
        // A screen-off broadcast closes the open view once the looper runs.
        ctx.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        ShadowLooper.idleMainLooper()
        assertTrue(web.isFinishing)

        val controller = Robolectric.buildActivity(WebViewActivity::class.java, Intent(ctx, WebViewActivity::class.java)
            .putExtra(IntentKeyEnum.Site.key, net2).putExtra(IntentKeyEnum.LaunchUrl.key, "https://demo01.cloudsite.example")).setup()
        // After a pause the view is still open at 59 seconds and closed by 61, so the background
        // timeout falls between the two.
        controller.pause()
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS)
        assertFalse(controller.get().isFinishing)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun javascriptBridgeShowsPdfsPlaysVideoAndLogsOut() {
        val web = open(net2, "https://demo01.cloudsite.example")
        val bridge = shadowOf(web.webView()).getJavascriptInterface("sessionHandler") as JavascriptInteractor
        val pdf = "%PDF-1.4 report".toByteArray()

        // The base64 data URL is decoded into Report.pdf in filesDir, then offered to a PDF
        // viewer.
        bridge.createPdf("data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP))
        assertArrayEquals(pdf, File(ctx.filesDir, "Report.pdf").readBytes())
        assertPdfViewerOpened(web, "Report.pdf")
        // A report without its data opens nothing and throws nothing; so does help from a server that is gone.
        bridge.createPdf("no report")
        assertNull(shadowOf(web).nextStartedActivity)

        val help = "%PDF-1.4 help".toByteArray()
        // gone keeps the help URL so it can be requested again after servePdf returns and the
        // server is no longer up.
        var gone = ""
        AppStartTest.servePdf(help) { bridge.openHelpPage(it); gone = it }
        assertArrayEquals(help, File(ctx.filesDir, "Help.pdf").readBytes())
        assertPdfViewerOpened(web, "Help.pdf")
        bridge.openHelpPage(gone)
        assertNull(shadowOf(web).nextStartedActivity)

        // An rtsp URL starts nothing, while the https stream URL is opened as the view intent's
        // data.
        bridge.playLiveVideo("rtsp://camera.example/live")
        assertNull(shadowOf(web).nextStartedActivity)
        bridge.playLiveVideo("https://camera.example/live.m3u8")
        assertEquals("https://camera.example/live.m3u8", shadowOf(web).nextStartedActivity.dataString)

        // Logging out through the bridge finishes the activity.
        bridge.logout()
        assertTrue(web.isFinishing)
    }

    /**
     * Checks that one viewer was started for a content URI built from the provider authority and
     * the files path, and that nothing else followed.
     */
    private fun assertPdfViewerOpened(from: Activity, name: String) {
        val viewer = shadowOf(from).nextStartedActivity
        assertEquals("application/pdf", viewer.type)
        assertEquals("content://uk.co.valbeto.ValbetoConnect.provider/files/$name", viewer.dataString)
        assertNull(shadowOf(from).nextStartedActivity)
    }

    @Test
    fun fileChooserHandsTheChosenFileOrThePhotoBackToThePage() {
        // Registering a camera activity makes image capture resolvable, so the chooser is expected
        // to include it as an initial intent.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } }
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val web = open(net2, "https://demo01.cloudsite.example")
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        var received: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { received = it }
        val chrome = shadowOf(web.webView()).webChromeClient

        // The chooser is started with the ImageCapture request code, and a result carrying data
        // hands that URI straight to the page callback.
        assertTrue(chrome.onShowFileChooser(web.webView(), callback, params))
        val chooser = shadowOf(web).nextStartedActivityForResult
        assertEquals(IntentRequestCode.ImageCapture.code, chooser.requestCode)
        val capture = (chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val chosen = Uri.parse("content://gallery/image/1")
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(chosen))
        assertArrayEquals(arrayOf(chosen), received)

        // A result with no data instead hands back the photo file the view created under the
        // external pictures directory, named with a JPEG_ prefix.
        assertTrue(chrome.onShowFileChooser(web.webView(), callback, params))
        shadowOf(web).receiveResult(shadowOf(web).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val photo = File(received!!.single().path!!)
        assertEquals(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.parentFile)
        assertTrue(photo.name.startsWith("JPEG_"))
    }

    @Test
    fun launcherOpensItsLaunchUriInATrustedWebActivity() {
        // The launcher reads its "launchUri" extra and starts an activity with that URI as data;
        // without the extra it finishes.
        val intent = Intent(ctx, WebViewLauncherActivity::class.java).putExtra("launchUri", "https://accessremote.example/ABC123")
        val launcher = Robolectric.buildActivity(WebViewLauncherActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals("https://accessremote.example/ABC123", shadowOf(launcher).nextStartedActivity.dataString)

        val without = Robolectric.buildActivity(WebViewLauncherActivity::class.java, Intent(ctx, WebViewLauncherActivity::class.java)).setup().get()
        assertTrue(without.isFinishing)
    }
}
