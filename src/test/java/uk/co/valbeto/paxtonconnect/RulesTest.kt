/*
 * Calls presenters, interactors, the adapter and the dialog directly, with no screen flow. Each
 * test sets its inputs and checks one component's output. The preference tests write real shared
 * preferences in the test application, and the notification tests register and remove a listener
 * around the calls they watch.
 */
package uk.co.valbeto.paxtonconnect

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import uk.co.valbeto.domain.enumeration.GrantType
import uk.co.valbeto.domain.enumeration.InternalNotificationTypeEnum
import uk.co.valbeto.domain.enumeration.MessageDirectionEnum
import uk.co.valbeto.domain.enumeration.SiteType
import uk.co.valbeto.domain.router.InternalNotificationManager
import uk.co.valbeto.paxtonconnect.adapter.SiteListAdapter
import uk.co.valbeto.paxtonconnect.entity.Net2LoginRequest
import uk.co.valbeto.paxtonconnect.entity.Site
import uk.co.valbeto.paxtonconnect.enumeration.CommunicationMethodEnum
import uk.co.valbeto.paxtonconnect.enumeration.IntentKeyEnum
import uk.co.valbeto.paxtonconnect.enumeration.LoginStateEnum
import uk.co.valbeto.paxtonconnect.enumeration.SortMenuEnum
import uk.co.valbeto.paxtonconnect.interactor.DataTransferInteractor
import uk.co.valbeto.paxtonconnect.interactor.PdfInteractor
import uk.co.valbeto.paxtonconnect.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonconnect.presenter.CommunicationPresenter
import uk.co.valbeto.paxtonconnect.presenter.LoginPresenter
import uk.co.valbeto.paxtonconnect.view.LoginFailedDialog

/**
 * The rules beneath the screens: input checks, login requests and failures, messages, PDFs,
 * preferences, the list adapter and legacy sites.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun validateInputMovesOnlyBetweenNotAvailableAndReady() {
        val states = mutableListOf<LoginStateEnum>()
        // The test checks currentLoginState directly; states only records the callbacks.
        val presenter = LoginPresenter(ctx) { states.add(it) }
        fun valid(type: SiteType, site: String, email: String, passwordEmpty: Boolean = false): Boolean {
            // Every case starts from NotAvailable, so a case passes only if validateInput itself
            // moved the state to Ready.
            presenter.currentLoginState = LoginStateEnum.NotAvailable
            presenter.validateInput(type, site, email, passwordEmpty)
            return presenter.currentLoginState == LoginStateEnum.Ready
        }
        assertTrue(valid(SiteType.Valbeto10, "https://accessremote.example/ABC123", "bob@example.com"))
        // Subdomains of the expected host and an 8-character id pass; another host, a second path
        // segment, the id AB12 and an email without @ do not.
        assertTrue(valid(SiteType.Valbeto10, "https://test.accessremote.example/xABC123y", "bob@example.com"))
        assertEquals(false, valid(SiteType.Valbeto10, "https://elsewhere.example/ABC123", "bob@example.com"))
        assertEquals(false, valid(SiteType.Valbeto10, "https://accessremote.example/ABC123/more", "bob@example.com"))
        assertEquals(false, valid(SiteType.Valbeto10, "https://accessremote.example/AB12", "bob@example.com"))
        assertEquals(false, valid(SiteType.Valbeto10, "https://accessremote.example/ABC123", "bob"))
        // For SiteType.Net2, -x- passes but --- does not, and a blank username or an empty
        // password fails.
        assertTrue(valid(SiteType.Net2, "-x-", "alice"))
        assertEquals(false, valid(SiteType.Net2, "---", "alice"))
        assertEquals(false, valid(SiteType.Net2, "demo01", " "))
        assertEquals(false, valid(SiteType.Net2, "demo01", "alice", passwordEmpty = true))

        // Invalid input drops Ready back to NotAvailable.
        presenter.currentLoginState = LoginStateEnum.Ready
        presenter.validateInput(SiteType.Net2, "", "", true)
        assertEquals(LoginStateEnum.NotAvailable, presenter.currentLoginState)
        // While LoggingIn, neither valid nor invalid input changes the state.
        presenter.currentLoginState = LoginStateEnum.LoggingIn
        presenter.validateInput(SiteType.Net2, "demo01", "alice", false)
        presenter.validateInput(SiteType.Net2, "", "", true)
        assertEquals(LoginStateEnum.LoggingIn, presenter.currentLoginState)
    }

    @Test
    fun net2LoginRequestEncodesOnlyWholeRequests() {
        val login = Net2LoginRequest(GrantType.Password, password = "secret", scope = "offline_access", username = "alice")
        assertEquals(mapOf("username" to "alice", "password" to "secret", "grant_type" to "password",
            "scope" to "offline_access", "client_id" to "YOUR_CLIENT_ID"), login.urlEncode(false))
        // The refresh form without a refresh token, or the password form with an empty password,
        // gives an empty map rather than a partial one.
        assertEquals(emptyMap<String, String>(), login.urlEncode(true))
        assertEquals(emptyMap<String, String>(), Net2LoginRequest(GrantType.Password, password = "", scope = "s", username = "alice").urlEncode(false))
        // The refresh form sends only refresh_token, grant_type and client_id, without username,
        // password or scope.
        assertEquals(mapOf("refresh_token" to "r", "grant_type" to "password", "client_id" to "YOUR_CLIENT_ID"),
            Net2LoginRequest(GrantType.Password, refreshToken = "r").urlEncode(true))
    }

    @Test
    fun loginFailureReasonsByResponseCode() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // Shows the dialog for one status code passed in a Bundle and reads back its message.
        fun reason(code: Int): String {
            LoginFailedDialog.createAndShow(activity, Bundle().apply { putInt(IntentKeyEnum.ResponseCode.key, code) })
            return shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString()
        }
        assertEquals(ctx.getString(R.string.login_failed_invalid_login), reason(400))
        // 400 maps to the invalid-login text, and 0, the status used when there was no response,
        // maps to the undetermined text.
        assertEquals(ctx.getString(R.string.login_failed_undetermined), reason(0))
        ShadowAlertDialog.reset()
        // A Bundle without a response code shows no dialog; reset comes first so an earlier dialog
        // does not count.
        LoginFailedDialog.createAndShow(activity, Bundle())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun extractMessageKeepsOnlyCompleteValidMessages() {
        val presenter = CommunicationPresenter(ctx)
        val locale = presenter.extractMessage("{\"direction\":\"request\",\"command\":\"updateP10Locale\",\"data\":\"fr-FR\"}")!!
        assertEquals(MessageDirectionEnum.Request, locale.direction)
        assertEquals(CommunicationMethodEnum.UpdateP10Locale, locale.command)
        assertEquals("fr-FR", locale.data)
        assertEquals(CommunicationMethodEnum.Logout, presenter.extractMessage("{\"direction\":\"request\",\"command\":\"logout\"}")!!.command)
        // logout needs no data, but createPdf and openHelpPage without data give null, as do
        // unknown commands or directions and truncated JSON, none of them throwing.
        assertNull(presenter.extractMessage("{\"direction\":\"request\",\"command\":\"createPdf\"}"))
        assertNull(presenter.extractMessage("{\"direction\":\"request\",\"command\":\"openHelpPage\"}"))
        assertNull(presenter.extractMessage("{\"direction\":\"request\",\"command\":\"invalid\"}"))
        assertNull(presenter.extractMessage("{\"direction\":\"invalid\",\"command\":\"logout\"}"))
        assertNull(presenter.extractMessage("{\"direction\":\"request\""))
    }

    @Test
    fun pdfDataUriNeedsItsBase64Marker() {
        // The data URI is decoded into the named file, and the returned path is read back.
        val path = PdfInteractor.generatePdfFromBase64(ctx, "data:application/pdf;base64,JVBERg==", "Report.pdf")
        assertEquals("%PDF", java.io.File(path).readText())
        // Plain base64 without the data: prefix throws.
        assertTrue(runCatching { PdfInteractor.generatePdfFromBase64(ctx, "JVBERg==", "Report.pdf") }.isFailure)
    }

    @Test
    fun preferencesKeepOneSitePerIdAndDeleteOnlyTheOneNamed() {
        val events = mutableListOf<InternalNotificationTypeEnum>()
        InternalNotificationManager.registerNotificationListener("rules") { _, type -> events.add(type) }
        PreferencesInteractor.createOrUpdateSite(ctx, Site(SiteType.Net2, "cloudsite.example", "demo01", "alice", accessToken = "secret"))
        // Saving the same id again replaces the first entry: the nickname is the later one and the
        // id set holds demo01 once.
        PreferencesInteractor.createOrUpdateSite(ctx, Site(SiteType.Net2, "cloudsite.example", "demo01", "alice", accessToken = "", nickname = "Office"))
        PreferencesInteractor.createOrUpdateSite(ctx, Site(SiteType.Net2, "cloudsite.example", "demo02", "alice", accessToken = ""))
        val prefs = ctx.getSharedPreferences(ctx.getString(R.string.preference_store), Context.MODE_PRIVATE)
        // Ids are kept as "site_" + id in a string set under site_id_list.
        assertEquals(setOf("site_demo01", "site_demo02"), prefs.getStringSet("site_id_list", null))
        assertEquals(listOf("Office"), PreferencesInteractor.getAllSites(ctx).filter { it.id == "demo01" }.map { it.nickname })

        PreferencesInteractor.deleteSite(ctx, "demo01")
        assertEquals(listOf("demo02"), PreferencesInteractor.getAllSites(ctx).map { it.id })
        // The three saves notified nothing, and the delete sent exactly one SiteUpdate.
        assertEquals(listOf(InternalNotificationTypeEnum.SiteUpdate), events)
        InternalNotificationManager.unregisterNotificationListener("rules")

        // With biometrics off, a saved site's accessToken is stored empty even when one is given.
        PreferencesInteractor.setBiometricsEnabled(ctx, false)
        PreferencesInteractor.createOrUpdateSite(ctx, Site(SiteType.Net2, "cloudsite.example", "demo03", "alice", accessToken = "secret"))
        assertEquals("", PreferencesInteractor.getAllSites(ctx).first { it.id == "demo03" }.accessToken)
    }

    @Test
    fun adapterFiltersByIdOrNicknameAndSortsByDates() {
        val sites = listOf(
            Site(SiteType.Net2, "cloudsite.example", "demo01", "a", accessToken = "", nickname = "Depot", dateAdded = 1),
            Site(SiteType.Valbeto10, "accessremote.example", "ABC123", "b", accessToken = "", dateAdded = 2)
        )
        sites.forEach { PreferencesInteractor.createOrUpdateSite(ctx, it) }
        // Starts with an empty list; filterSites and sortData read the stored sites themselves.
        val adapter = SiteListAdapter(ctx, emptyList())
        // Reads the private sites field by reflection on each call, so ids shows the adapter's
        // current contents.
        val ids = { (0 until adapter.itemCount).map { adapter.javaClass.getDeclaredField("sites").run { isAccessible = true; (get(adapter) as List<*>)[it] as Site }.id } }
        // Matching ignores case and checks the nickname (Depot) as well as the id (ABC123).
        adapter.filterSites("depot")
        assertEquals(listOf("demo01"), ids())
        adapter.filterSites("abc")
        assertEquals(listOf("ABC123"), ids())
        // sortData reloads all sites, dropping the abc filter, and RecentlyAdded puts dateAdded 2
        // before 1.
        adapter.sortData(ctx, SortMenuEnum.RecentlyAdded)
        assertEquals(listOf("ABC123", "demo01"), ids())
        // Saving demo01 again moves it first in Date order, so that order follows a value each
        // save refreshes, not dateAdded.
        PreferencesInteractor.createOrUpdateSite(ctx, sites[0])
        adapter.sortData(ctx, SortMenuEnum.Date)
        assertEquals(listOf("demo01", "ABC123"), ids())
        adapter.destroy()
    }

    @Test
    fun legacySiteStringsBecomeSites() {
        val transfer = DataTransferInteractor()
        // __username__ carries the site id and UserId the user name; the URL and password are
        // URL-encoded inside the entry.
        fun entry(url: String, password: String = "p") =
            "__username__=legacy01&UserId=carol&SiteUrl=${URLEncoder.encode(url, "utf-8")}&Password=${URLEncoder.encode(password, "utf-8")}"
        // A URL with no path becomes a SiteType.Net2 site on that host with an empty accessToken,
        // so the legacy password is not kept.
        val net2 = transfer.legacySiteStringToSite(entry("https://hostedsites.example"))!!
        assertEquals(listOf(SiteType.Net2, "hostedsites.example", "legacy01", "carol", ""),
            listOf(net2.type, net2.authority, net2.id, net2.username, net2.accessToken))
        // A URL with one path segment becomes a SiteType.Valbeto10 site whose id is that segment
        // and whose accessToken is the legacy password.
        val p10 = transfer.legacySiteStringToSite(entry("https://eu.accessportal.example/XYZ789"))!!
        assertEquals(listOf(SiteType.Valbeto10, "eu.accessportal.example", "XYZ789", "carol", "p"),
            listOf(p10.type, p10.authority, p10.id, p10.username, p10.accessToken))
        // An empty password, an entry missing its URL and password, or a URL without a scheme
        // gives null.
        assertNull(transfer.legacySiteStringToSite(entry("https://hostedsites.example", password = "")))
        assertNull(transfer.legacySiteStringToSite("__username__=a=b&UserId=c"))
        assertNull(transfer.legacySiteStringToSite(entry("no-scheme")))
    }
}
