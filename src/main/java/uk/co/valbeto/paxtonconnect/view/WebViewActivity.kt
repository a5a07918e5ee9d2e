/*
 * Hosts a site's web app in a WebView after the caller supplies a Site and a launch URL through
 * intent extras. onCreate configures the WebView and builds a session script from the site's type
 * and token. It hands that script to a JavaScript bridge named sessionHandler and to the page
 * client. Ring links and file choosers leave the app, and onActivityResult routes the picked or
 * captured image back to the waiting page callback. The activity finishes itself when the screen
 * turns off, when back cannot step further in history, or when a pause timer runs out, with a
 * longer allowance if the app itself caused the suspension.
 */
package uk.co.valbeto.paxtonconnect.view

import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import java.io.File

import org.json.JSONObject

import uk.co.valbeto.domain.enumeration.InternalNotificationTypeEnum
import uk.co.valbeto.domain.enumeration.SiteType
import uk.co.valbeto.domain.receiver.ContextualLockReceiver
import uk.co.valbeto.domain.router.InternalNotificationManager
import uk.co.valbeto.paxtonconnect.databinding.ActivitySiteBinding
import uk.co.valbeto.paxtonconnect.entity.Net2DataParameter
import uk.co.valbeto.paxtonconnect.entity.Site
import uk.co.valbeto.paxtonconnect.enumeration.IntentKeyEnum
import uk.co.valbeto.paxtonconnect.enumeration.IntentRequestCode
import uk.co.valbeto.paxtonconnect.interactor.JavascriptInteractor
import uk.co.valbeto.paxtonconnect.presenter.CameraPresenter
import uk.co.valbeto.paxtonconnect.web.ValbetoChromeClient
import uk.co.valbeto.paxtonconnect.web.ValbetoWebClient

class WebViewActivity : AppCompatActivity() {

    private val tag = "SiteActivity"
    private val sessionHandlerName = "sessionHandler"
    private var callInProgress = false
    private lateinit var site: Site
    private lateinit var viewBinding: ActivitySiteBinding
    private var lockReceiver: ContextualLockReceiver? = null

    /**
     * Pending page callback from a file chooser; it is cleared after one delivery in
     * onActivityResult, so the page gets a single answer.
     */
    private var fileUpload: ValueCallback<Array<Uri>>? = null
    /**
     * Image file reported by the camera presenter; it is used as the result when the returned
     * intent carries no URI.
     */
    private var photoFile: File? = null
    /**
     * True while the app left the foreground for a ring link or file pick; it selects the longer
     * close timer in onPause and is reset in onResume.
     */
    private var appDidSuspend = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewBinding = ActivitySiteBinding.inflate(LayoutInflater.from(this))
        setContentView(viewBinding.root)

        actionBar?.hide()
        supportActionBar?.hide()

        window.statusBarColor = Color.WHITE

        // Ends the activity on every screen-off broadcast; the receiver is unregistered in
        // onDestroy.
        lockReceiver = ContextualLockReceiver { finish() }
        registerReceiver(lockReceiver, IntentFilter().apply {
            this.addAction(Intent.ACTION_SCREEN_OFF)
        })

        val site = intent.getSerializableExtra(IntentKeyEnum.Site.key) as? Site
        val url = intent.getStringExtra(IntentKeyEnum.LaunchUrl.key)

        // Both extras are required; an empty URL counts as missing and closes the activity before
        // any WebView setup.
        if (site == null || url.isNullOrEmpty()) {
            Log.e(tag, "Invalid bundle passed into WebViewActivity")
            finish()
            return
        }

        this.site = site
        val paramScript = deriveParameterScript(site)

        val javascriptInteractor = JavascriptInteractor(paramScript, this)

        with(viewBinding.siteviewWebview) {
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
            settings.allowUniversalAccessFromFileURLs = false
            settings.domStorageEnabled = true
            // Valbeto10 sites always load from the network, bypassing the cache; other site types
            // use the default cache policy.
            settings.cacheMode = when(site.type) {
                SiteType.Valbeto10 -> WebSettings.LOAD_NO_CACHE
                else -> WebSettings.LOAD_DEFAULT
            }
            // Replaces the plain WebViewClient set above. The lambda runs for ring links: it marks
            // the suspension and opens the link's URL with ACTION_VIEW under the RingUser request
            // code.
            ValbetoWebClient (
                scriptSource = paramScript,
                site = site
            ) {
                callInProgress = true
                appDidSuspend = true

                startActivityForResult(
                    Intent(Intent.ACTION_VIEW, it.url),
                    IntentRequestCode.RingUser.code
                )
            }.also { wvc -> webViewClient = wvc }

            // When the page asks for a file, its callback is stored and the camera presenter
            // starts; the file the presenter reports is kept for onActivityResult.
            ValbetoChromeClient(this@WebViewActivity) {
                filepathCallback, params ->
                appDidSuspend = true
                fileUpload = filepathCallback

                CameraPresenter.captureImage(this@WebViewActivity, params) {
                    photoFile = it
                }

            }.also { client -> webChromeClient = client }

            // Exposes the interactor to page scripts as the global sessionHandler object.
            addJavascriptInterface(javascriptInteractor, sessionHandlerName)

            WebView.setWebContentsDebuggingEnabled(false)

            loadUrl(url)
        }

        // Signals a login to internal listeners with an empty bundle.
        InternalNotificationManager.notifyListeners(InternalNotificationTypeEnum.Login, Bundle())
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                when (site.type) {
                    SiteType.Valbeto10 -> {
                        // Steps back one page only if history reaches as far as the site's step
                        // constant. For example, Net2 uses -2, so on its second page there is one
                        // back entry, the check fails, and back finishes the activity.
                        if (viewBinding.siteviewWebview.canGoBackOrForward(closeP10Steps)) {
                            viewBinding.siteviewWebview.goBack()
                            return true
                        }
                    }
                    SiteType.Net2 -> {
                        if (viewBinding.siteviewWebview.canGoBackOrForward(closeNet2Steps)) {
                            viewBinding.siteviewWebview.goBack()
                            return true
                        }
                    }
                    else -> {}
                }

                finish()
            }
            else -> {

                // Keys other than back keep their default handling; back is always consumed.
                return super.onKeyDown(keyCode, event)
            }
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Image and ring results skip the superclass. Every result, whatever its request code,
        // still reaches the upload handling below.
        if (requestCode != IntentRequestCode.ImageCapture.code &&
            requestCode != IntentRequestCode.RingUser.code
        ) {
            super.onActivityResult(requestCode, resultCode, data)
        }

        if (fileUpload == null) {
            return
        }

        // Prefers the URI in the returned intent and falls back to the captured photo file.
        // Otherwise it delivers null, which the WebView treats as a cancelled choice.
        var results: Array<Uri>? = null
        data?.data?.let {
            results = arrayOf(it)
        }
        results ?: run { results = photoFile?.let { arrayOf(Uri.fromFile( it)) } }
        fileUpload?.onReceiveValue(results)
        fileUpload = null
        photoFile = null
    }

    override fun onResume() {
        super.onResume()

        // Returning within the timer window cancels the pending close.
        appClosed?.cancel()
        appClosed = null
        appDidSuspend = false
    }

    private var appClosed: CountDownTimer? = null

    /**
     * Ensure the application is closed when app is in the background for an
     * extended period.
     */
    override fun onPause() {
        super.onPause()
        /* App closed timer */
        appClosed = object: CountDownTimer(
            if (appDidSuspend) uiBackgroundedApp else appCloseTime,
            1000
        ) {
            override fun onTick(p0: Long) {}
            override fun onFinish() {
                finish()
            }
        }.apply {
            this.start()
        }
    }

    /**
     * clean up listeners etc.
     */
    override fun onDestroy() {
        // Destroys the WebView first, then unregisters the receiver and cancels the timer; super
        // runs last.
        with(viewBinding.siteviewWebview) {
            this.destroy()
        }
        lockReceiver?.let {  unregisterReceiver(it) }
        appClosed?.cancel()
        super.onDestroy()
    }

    /**
     * Builds the injected script for the site type. For Valbeto10 it unregisters the page's
     * service worker and stores the user id and token in sessionStorage, the id unquoted and the
     * token in single quotes. For other types it declares authTokenDetails as the JSON of the Net2
     * parameter data.
     */
    private fun deriveParameterScript(site: Site) : String {
        return when (site.type) {
            SiteType.Valbeto10 ->
                "navigator.serviceWorker.getRegistration().then(function(r) {{ r.unregister();}});" +
                "sessionStorage.setItem('DMS.USER_ID', ${site.userId});" +
                "sessionStorage.setItem('DMS.ACCESS_TOKEN', '${site.bearerToken}');" +
                "localStorage.removeItem('DMS.APP_VERSION');" +
                "sessionStorage.setItem('DMS.MobilePlatform', 'Android');"
            else ->
                "var authTokenDetails = " +
                        JSONObject(
                            Net2DataParameter(
                                mobilePlatform = "Android",
                                accessToken = site.bearerToken
                            ).retrieveData()
                        ) +
                        ";"
        }
    }

    companion object {
        /**
         * Close delays in milliseconds: 300000 after an app-caused suspension, 60000 otherwise.
         */
        const val uiBackgroundedApp = 1000L * 60 * 5 // five min
        const val appCloseTime = 1000L * 60 // one min
        /**
         * Negative history offsets checked before stepping back in onKeyDown.
         */
        const val closeP10Steps = -1 // steps to retreat to close the WebView app
        const val closeNet2Steps = -2 // steps to retreat to close the WebView app
    }
}
