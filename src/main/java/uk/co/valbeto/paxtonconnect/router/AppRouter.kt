/*
 * Provides one shared set of navigation helpers that open the app's screens, dialogs, a PDF viewer
 * and a privacy page from a given Context. Launchers put the caller's Bundle on the Intent as
 * extras and choose slide animations by the caller's exact Activity class. Dialog helpers check
 * the Bundle and the Activity state, then post creation to the main looper. The privacy page binds
 * to a custom tabs service and opens the page only once it connects, using the client and session
 * fields shared by the whole object.
 */
package uk.co.valbeto.paxtonconnect.router

import android.app.Activity
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.content.FileProvider
import java.io.File
import uk.co.valbeto.domain.enumeration.SiteType
import uk.co.valbeto.paxtonconnect.R
import uk.co.valbeto.paxtonconnect.entity.Site
import uk.co.valbeto.paxtonconnect.enumeration.IntentKeyEnum
import uk.co.valbeto.paxtonconnect.interactor.CustomTabsProviderInteractor
import uk.co.valbeto.paxtonconnect.presenter.ReviewPresenter
import uk.co.valbeto.paxtonconnect.view.FirstUseBiometricDialog
import uk.co.valbeto.paxtonconnect.view.LoginFailedDialog
import uk.co.valbeto.paxtonconnect.view.P10CustomTabView
import uk.co.valbeto.paxtonconnect.view.RenameSiteDialog
import uk.co.valbeto.paxtonconnect.view.SettingsActivity
import uk.co.valbeto.paxtonconnect.view.SiteListActivity
import uk.co.valbeto.paxtonconnect.view.SiteLoginActivity
import uk.co.valbeto.paxtonconnect.view.SitePickerActivity
import uk.co.valbeto.paxtonconnect.view.WebViewActivity

/**
 * A singleton, so the tab fields below are shared by every caller and each privacy-page request
 * overwrites them.
 */
object AppRouter {

    private const val privacyPolicyUrl = "https://privacy-policy.example/4970"
    private var tabsClient: CustomTabsClient? = null
    private var tabsSession: CustomTabsSession? = null
    /**
     * Assigned anew on each displayPrivacyPolicy call; read only by the bind call that follows it.
     */
    private lateinit var tabsConnection: CustomTabsServiceConnection

    /**
     * Uses `===` on the runtime class, so only SiteListActivity itself (not a subclass) gets the
     * right-slide animation; any other caller gets empty options. Always returns true.
     */
    fun openSettingsView(ctx: Context): Boolean {
        val settings = Intent(ctx, SettingsActivity::class.java)
        val bundle = if (ctx.javaClass === SiteListActivity::class.java) {
            ActivityOptions.makeCustomAnimation(
                ctx as Activity,
                R.anim.slide_in_from_right,
                R.anim.slide_out_from_right
            ).toBundle()
        } else {
            Bundle()
        }
        ctx.startActivity(settings, bundle)
        return true
    }

    /**
     * Returns false when the bundle is empty, has no LaunchUrl string, or has no Site. For
     * example, a bundle holding only a URL yields false. Otherwise it opens the page, asks for a
     * review and returns true.
     */
    fun openWebView(ctx: Context, bundle: Bundle): Boolean {

        if (bundle.isEmpty) return false

        val launchUrl = bundle.getString(IntentKeyEnum.LaunchUrl.key)
        // `as?` turns a missing or non-Site value into null, which leads to false below.
        val site = bundle.getSerializable(IntentKeyEnum.Site.key) as? Site
        launchUrl?.let { url ->
            site?.let { s ->

                val tabsPackage = CustomTabsProviderInteractor.getPackageName(ctx)
                // Valbeto10 sites use a custom tab only when a provider package is found; every
                // other case falls back to WebViewActivity with the whole bundle passed on.
                if (s.type == SiteType.Valbeto10 && tabsPackage != null) {
                    P10CustomTabView.openP10View(ctx, url)
                } else {
                    val webView = Intent(ctx, WebViewActivity::class.java)
                    webView.putExtras(bundle)
                    ctx.startActivity(webView)
                }

                // Runs after either launch path, so a review is requested on every successful
                // open.
                ReviewPresenter.requestReview(ctx)
                return true
            }
            return false
        }
        return false
    }

    /**
     * The caller must be an Activity, since both branches cast it. Coming back from
     * SiteLoginActivity slides left; any other caller slides right.
     */
    fun openSitePickerView(ctx: Context): Boolean {
        val sitePicker = Intent(ctx, SitePickerActivity::class.java)

        val bundle = if (ctx.javaClass === SiteLoginActivity::class.java) {
            ActivityOptions.makeCustomAnimation(
                ctx as Activity,
                R.anim.slide_in_from_left,
                R.anim.slide_out_from_left
            ).toBundle()
        } else {
            ActivityOptions.makeCustomAnimation(
                ctx as Activity,
                R.anim.slide_in_from_right,
                R.anim.slide_out_from_right
            ).toBundle()
        }
        ctx.startActivity(sitePicker, bundle)
        return true
    }

    /**
     * An empty bundle returns false before the cast, so a non-Activity context fails only when the
     * bundle has data.
     */
    fun openLoginView(ctx: Context, bundle: Bundle): Boolean {
        if (bundle.isEmpty) return false

        val animationOptions = ActivityOptions.makeCustomAnimation(
            ctx as Activity,
            R.anim.slide_in_from_right,
            R.anim.slide_out_from_right
        ).toBundle()

        val loginView = Intent(ctx, SiteLoginActivity::class.java)
        loginView.putExtras(bundle)
        ctx.startActivity(loginView, animationOptions)
        return true
    }

    /**
     * Needs a ResponseCode entry; a finishing Activity returns false. The dialog is built later on
     * the main thread, so true means the work was posted, not that the dialog is shown.
     */
    fun displayLoginError(ctx: Context, bundle: Bundle): Boolean {
        if (bundle.isEmpty) return false
        if (!bundle.containsKey(IntentKeyEnum.ResponseCode.key)) return false

        if (ctx is Activity) {
            if (ctx.isFinishing) return false
        }

        val handler = Handler(Looper.getMainLooper())
        return try {
            handler.post {
                LoginFailedDialog.createAndShow(ctx, bundle)
            }
            true
        } catch (ex: WindowManager.BadTokenException) {
            false
        }
    }
    /**
     * getUriForFile throws IllegalArgumentException if the file is outside the paths set up for
     * this provider authority, or the authority is not declared.
     */
    fun displayPdf(ctx: Context, path: String) {
        val file = File(path)
        val fileUri = FileProvider.getUriForFile(
            ctx,
            "uk.co.valbeto.ValbetoConnect.provider",
            file
        )
        ctx.grantUriPermission(ctx.packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NO_HISTORY keeps the viewer off the back stack; the read flag lets the receiving app
        // open the content URI.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(fileUri, "application/pdf")
            .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        (ctx as Activity).startActivity(intent)
    }

    /**
     * Same posting pattern as displayLoginError, but the bundle must hold a Site entry.
     */
    fun displayRenameDialog(ctx: Context, bundle: Bundle): Boolean {
        if (bundle.isEmpty) return false
        if (!bundle.containsKey(IntentKeyEnum.Site.key)) return false

        if (ctx is Activity) {
            if (ctx.isFinishing) return false
        }

        val handler = Handler(Looper.getMainLooper())
        return try {
            handler.post {
                RenameSiteDialog.createAndShow(ctx, bundle)
            }
            true
        } catch (ex: WindowManager.BadTokenException) {
            false
        }
    }

    /**
     * Takes no bundle, so only a finishing Activity makes it return false.
     */
    fun displayBiometricOfferingDialog(ctx: Context): Boolean {
        if (ctx is Activity) {
            if (ctx.isFinishing) return false
        }

        val handler = Handler(Looper.getMainLooper())
        return try {
            handler.post {
                FirstUseBiometricDialog.createAndShow(ctx)
            }
            true
        } catch (ex: WindowManager.BadTokenException) {
            false
        }
    }

    /**
     * Nothing opens when no custom tabs provider package is found. Binding is asynchronous, so the
     * page launches only inside the connection callback.
     */
    fun displayPrivacyPolicy(ctx: Context) {
        tabsConnection = object : CustomTabsServiceConnection() {

            override fun onCustomTabsServiceConnected(
                componentName: ComponentName,
                customTabsClient: CustomTabsClient
            ) {
                tabsClient = customTabsClient
                tabsClient?.warmup(0L)
                // A null callback means no navigation events come back to this session.
                tabsSession = tabsClient?.newSession(null)

                val customTabsIntent = CustomTabsIntent.Builder(tabsSession)
                    .setShowTitle(true)
                    .build()
                customTabsIntent.launchUrl(ctx, Uri.parse(privacyPolicyUrl))
                // The page is open, so this call's connection is released.
                ctx.unbindService(this)
            }

            // Clears the client only; tabsSession keeps its last value.
            override fun onServiceDisconnected(name: ComponentName) {
                tabsClient = null
            }
        }
        val tabsPackage = CustomTabsProviderInteractor.getPackageName(ctx)
        tabsPackage?.let { pkg ->
            CustomTabsClient.bindCustomTabsService(ctx, pkg, tabsConnection)
        }
    }
}
