package uk.co.valbeto.paxtonconnect.view

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import uk.co.valbeto.domain.enumeration.InternalNotificationTypeEnum
import uk.co.valbeto.domain.router.InternalNotificationManager
import uk.co.valbeto.paxtonconnect.interactor.CustomTabsProviderInteractor

/**
 * Holds one Custom Tabs connection and session for the whole process; setup must run before
 * openP10View for tab hide and show events to be reported.
 */
object P10CustomTabView {
    private val tag = "P10CustomTabView"

    private var tabsClient: CustomTabsClient? = null
    private var tabsSession: CustomTabsSession? = null
    /**
     * Assigned only in setup, so reading it before setup has run throws.
     */
    private lateinit var tabsConnection: CustomTabsServiceConnection
    private var appClosed: CountDownTimer? = null
    private var uiShouldClose = false

    // Set when P10 signals that it will background the app. This extends the period for which the
    // CustomTabView may stay hidden before the UI is marked to close.
    private var uiWillBackgroundApp = false

    fun setup(ctx: Context) {
        // Setup a connection to the tabs Service
        tabsConnection = object: CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(componentName: ComponentName, customTabsClient: CustomTabsClient) {
                tabsClient = customTabsClient
                // Asks the browser to preload so the first launchUrl opens faster.
                tabsClient?.warmup(0L)
                // Only tabs launched with this session report navigation events to the callback
                // below.
                tabsSession = tabsClient?.newSession(object : CustomTabsCallback() {
                    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                        when (navigationEvent) {
                            // The tab was hidden: open a timer and detect whether or not the app
                            // has gone away
                            CustomTabsCallback.TAB_HIDDEN -> {
                                // Stop listening for notifications while the tab is hidden
                                InternalNotificationManager.unregisterNotificationListener(tag)

                                // allow our app to stay put for 5mins in case P10 plans on
                                // re-opening it for some reason.
                                val closeDuration =
                                    if (uiWillBackgroundApp) WebViewActivity.uiBackgroundedApp
                                    else WebViewActivity.appCloseTime // if not, just a minute

                                // Start up a timer; if the tab isn't shown again before it
                                // finishes, the UI should close. It is cancelled when the tab is
                                // shown again.
                                appClosed = object : CountDownTimer(closeDuration, 1000) {
                                    override fun onTick(millisUntilFinished: Long) {
                                    }

                                    override fun onFinish() {
                                        // Clearing appClosed here makes the next TAB_SHOWN take
                                        // the uiShouldClose branch instead of the cancel branch.
                                        uiShouldClose = true
                                        appClosed = null
                                    }
                                }
                                // The five minute or one minute window
                                // starts when the tab is hidden, not when the page loads.
                                appClosed?.start()

                                // make sure to reset this, it may have been set to true by an
                                // AppBackgroundedByUi notification.
                                uiWillBackgroundApp = false
                            }
                            // This indicates user has returned. So set `appClosed` to null
                            // and `uiShouldClose` back
                            // to false.
                            CustomTabsCallback.TAB_SHOWN -> {
                                // A non-null timer means the tab came back before the window ran
                                // out, so nothing is closed.
                                if (appClosed != null) {
                                    appClosed?.cancel()
                                    appClosed = null
                                    uiShouldClose = false
                                }
                                else if (uiShouldClose) {
                                    // The timer ran out while the tab was hidden, so re-open the
                                    // site list activity.
                                    val intentHome =
                                        Intent(ctx, SiteListActivity::class.java)
                                    // Zero clears every flag, so unlike the logout path this does
                                    // not clear the activities above the site list.
                                    intentHome.flags = 0
                                    ctx.startActivity(intentHome)
                                }

                                // Listen for notifications while the tab is shown
                                InternalNotificationManager.registerNotificationListener(
                                    tag,
                                    { _: Bundle, notificationType: InternalNotificationTypeEnum ->
                                        when (notificationType) {

                                            // on logout, go back to the site list
                                            InternalNotificationTypeEnum.Logout -> {
                                                val intentHome =
                                                    Intent(ctx, SiteListActivity::class.java)
                                                // If SiteListActivity is already in the task, the
                                                // activities above it are closed rather than a new
                                                // copy being stacked on top.
                                                intentHome.flags =
                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                ctx.startActivity(intentHome)
                                            }

                                            // P10 wants the app available for this one, allow the
                                            // change to go ahead.
                                            InternalNotificationTypeEnum.AppBackgroundedByUi -> {
                                                // This is only read at the next TAB_HIDDEN, which
                                                // picks the five minute window and then resets it.
                                                uiWillBackgroundApp = true
                                            }
                                            else -> {}
                                        }
                                    })
                            }
                            else -> {}
                        }

                        // Every event is still passed to the base callback, including the ones
                        // handled above.
                        super.onNavigationEvent(navigationEvent, extras)
                    }
                })


            }

            // Only the client is dropped; tabsSession keeps its last value.
            override fun onServiceDisconnected(name: ComponentName) {
                tabsClient = null
            }
        }
        // With no provider package nothing is bound, so tabsClient and tabsSession stay null.
        CustomTabsProviderInteractor.getPackageName(ctx)?.let { packageName ->
            CustomTabsClient.bindCustomTabsService(
                ctx,
                packageName,
                tabsConnection
            )
        }
    }

    fun openP10View(ctx: Context, url: String) {
        // reset the UI
        uiShouldClose = false
        appClosed?.cancel()
        appClosed = null

        // A null session is accepted here, but the tab then reports no events, so no close timer
        // ever runs.
        val customTabsIntent =
            CustomTabsIntent.Builder(tabsSession)
                .setShowTitle(true)
                .build()
        customTabsIntent.launchUrl(ctx, Uri.parse(url))

        // Let the UI know someone just tried to log in
        InternalNotificationManager.notifyListeners(InternalNotificationTypeEnum.Login)
    }
}
