/*
 * Drives the login screens end to end: AppStartTest's helpers type into the fields, press Login
 * and wait on the main looper for the server's reply. Each test checks the screen that opens, the
 * failure dialog's text and what PreferencesInteractor saved.
 */
package uk.co.valbeto.paxtonconnect

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import uk.co.valbeto.domain.enumeration.SiteType
import uk.co.valbeto.paxtonconnect.AppStartTest.Companion.follow
import uk.co.valbeto.paxtonconnect.AppStartTest.Companion.launch
import uk.co.valbeto.paxtonconnect.AppStartTest.Companion.loginButton
import uk.co.valbeto.paxtonconnect.AppStartTest.Companion.loginToValbeto10
import uk.co.valbeto.paxtonconnect.AppStartTest.Companion.openLogin
import uk.co.valbeto.paxtonconnect.AppStartTest.Companion.pressLogin
import uk.co.valbeto.paxtonconnect.AppStartTest.Companion.rows
import uk.co.valbeto.paxtonconnect.AppStartTest.Companion.type
import uk.co.valbeto.paxtonconnect.AppStartTest.Companion.waitUntil
import uk.co.valbeto.paxtonconnect.entity.Site
import uk.co.valbeto.paxtonconnect.enumeration.IntentKeyEnum
import uk.co.valbeto.paxtonconnect.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonconnect.view.SiteListActivity
import uk.co.valbeto.paxtonconnect.view.SiteLoginActivity
import uk.co.valbeto.paxtonconnect.view.WebViewActivity

/**
 * Logging in through the app's own screens against the stand-in token server (stubs/).
 */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Robolectric gives each test a new application, so stored sites start empty.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun newNet2SiteLogsInAndOpensWebView() {
        val login = openLogin(SiteType.Net2)
        login.type(R.id.login_input_siteUrl, "demo01")
        login.type(R.id.login_input_email, "alice")
        // Login stays disabled while the password is empty.
        assertFalse(login.loginButton().isEnabled)
        login.type(R.id.login_input_password, "Net2Pass!")

        // null from pressLogin means no failure dialog appeared.
        assertEquals(null, pressLogin(login))
        val web = shadowOf(login).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        // The site id becomes the first label of the launch URL's host.
        assertEquals("https://demo01.cloudsite.example", web.getStringExtra(IntentKeyEnum.LaunchUrl.key))
        assertTrue(login.isFinishing)
        // single() fails unless exactly one site was saved, and that site must carry a bearer
        // token.
        val saved = PreferencesInteractor.getAllSites(ctx).single()
        assertEquals("demo01", saved.id)
        assertTrue(saved.bearerToken.isNotEmpty())
    }

    @Test
    fun newValbeto10SiteLogsInWithTokenUserIdPortAndLocale() {
        val web = loginToValbeto10()
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        // Uri.parse treats everything after # as the fragment, so its query is unreadable; turning
        // "#/app" into "app" makes …/ABC123/#/app?userId=… parse as the path …/ABC123/app, with
        // userId readable.
        val url = Uri.parse(web.getStringExtra(IntentKeyEnum.LaunchUrl.key)!!.replace("#/app", "app"))
        assertEquals("accessremote.example", url.authority)
        assertTrue(url.getQueryParameter("valbetoToken")!!.isNotEmpty())
        assertEquals("1001", url.getQueryParameter("userId"))
        assertTrue(url.getQueryParameter("wsPort")!!.toInt() > 0)
        // en-GB is what the URL carries when no locale has been stored.
        assertEquals("en-GB", url.getQueryParameter("locale"))
    }

    @Test
    fun failedLoginsShowTheirReasons() {
        val login = openLogin(SiteType.Net2)
        login.type(R.id.login_input_siteUrl, "demo01")
        login.type(R.id.login_input_email, "alice")
        login.type(R.id.login_input_password, "wrong")
        // A rejected password shows the invalid-login text and saves nothing.
        assertEquals(ctx.getString(R.string.login_failed_invalid_login), pressLogin(login))
        assertTrue(PreferencesInteractor.getAllSites(ctx).isEmpty())

        // The same screen is reused: only the site and password change, and the second failure
        // reason comes from the unknown site id.
        login.type(R.id.login_input_siteUrl, "nosuch1")
        login.type(R.id.login_input_password, "Net2Pass!")
        assertEquals(ctx.getString(R.string.login_failed_site_nonexistant), pressLogin(login))

        login.type(R.id.login_input_password, "")
        // Emptying the password turns Login off again.
        assertFalse(login.loginButton().isEnabled)
    }

    @Test
    fun savedSiteOpensFilledInAndOnlyThePasswordIsTyped() {
        PreferencesInteractor.createOrUpdateSite(ctx, Site(SiteType.Valbeto10, "accessremote.example", "ABC123", "bob@example.com", accessToken = ""))
        PreferencesInteractor.createOrUpdateSite(ctx, Site(SiteType.Net2, "cloudsite.example", "demo01", "alice", accessToken = ""))
        // With sites stored, the launcher shows the list itself instead of forwarding to the
        // picker.
        val list = launch()
        // rows() lays the list out, and the row is picked by its site id text.
        val row = rows(list, R.id.sitelist_recycler_list)
            .first { it.findViewById<android.widget.TextView>(R.id.siteitem_text_siteId).text == "demo01" }
        row.performClick()
        val login = follow(list)
        assertEquals("demo01", login.findViewById<EditText>(R.id.login_input_siteUrl).text.toString())
        assertEquals("alice", login.findViewById<EditText>(R.id.login_input_email).text.toString())
        // A saved site's username cannot be edited, so only the password is typed.
        assertFalse(login.findViewById<EditText>(R.id.login_input_email).isEnabled)

        login.type(R.id.login_input_password, "Net2Pass!")
        assertEquals(null, pressLogin(login))
        assertEquals(WebViewActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    private fun enableBiometrics() {
        // The shadow reports strong biometrics as available; the app's own preference is switched
        // on separately.
        val manager = Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java))
        manager.setCanAuthenticate(true)
        manager.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        PreferencesInteractor.setBiometricsEnabled(ctx, true)
    }

    @Test
    fun quickLoginFromTheListAfterBiometricVerification() {
        enableBiometrics()
        // Logging in with biometrics on keeps the password for quick login.
        val login = openLogin(SiteType.Net2)
        login.type(R.id.login_input_siteUrl, "demo01")
        login.type(R.id.login_input_email, "alice")
        login.type(R.id.login_input_password, "Net2Pass!")
        assertEquals(null, pressLogin(login))
        assertTrue(PreferencesInteractor.getAllSites(ctx).single().accessToken.isNotEmpty())

        // With biometrics on, the list starts a prompt; passing it logs in with the stored
        // password, and waitUntil lets that login's reply arrive.
        val list = launch() as SiteListActivity
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitUntil { shadowOf(list).peekNextStartedActivity() != null }
        assertEquals(WebViewActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun failedQuickLoginOpensLoginScreenWithTheError() {
        enableBiometrics()
        // The stored password "stale" is rejected, so quick login fails.
        PreferencesInteractor.createOrUpdateSite(ctx, Site(SiteType.Net2, "cloudsite.example", "demo01", "alice", accessToken = "stale"))
        val list = launch() as SiteListActivity
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitUntil { shadowOf(list).peekNextStartedActivity() != null }
        val login = shadowOf(list).nextStartedActivity
        assertEquals(SiteLoginActivity::class.java.name, login.component!!.className)
        // The list passes the failing HTTP status to the login screen as an int extra; -1 is only
        // the default for a missing extra.
        assertEquals(401, login.getIntExtra(IntentKeyEnum.ResponseCode.key, -1))
    }
}
