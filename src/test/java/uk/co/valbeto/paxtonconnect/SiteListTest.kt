/*
 * Drives the site list, settings and first-use screens through Robolectric, seeding state with
 * PreferencesInteractor and then starting the app with AppStartTest.launch or follow. The row
 * helpers idle the main looper before reading, so each assertion sees the list after any posted
 * adapter update. pickMenuItem opens a popup with an anchor click and then fires the chosen item
 * straight through the shadow's click listener. Most tests check both what the screen shows and
 * what PreferencesInteractor holds afterwards, so a change to either side shows up here.
 */
package uk.co.valbeto.paxtonconnect

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.URLEncoder
import java.security.KeyStore
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import uk.co.valbeto.domain.enumeration.SiteType
import uk.co.valbeto.paxtonconnect.AppStartTest.Companion.follow
import uk.co.valbeto.paxtonconnect.AppStartTest.Companion.installCustomTabsBrowser
import uk.co.valbeto.paxtonconnect.AppStartTest.Companion.launch
import uk.co.valbeto.paxtonconnect.AppStartTest.Companion.rows
import uk.co.valbeto.paxtonconnect.adapter.SettingListAdapter
import uk.co.valbeto.paxtonconnect.entity.Site
import uk.co.valbeto.paxtonconnect.enumeration.IntentKeyEnum
import uk.co.valbeto.paxtonconnect.interactor.DataTransferInteractor
import uk.co.valbeto.paxtonconnect.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonconnect.presenter.BiometricPresenter
import uk.co.valbeto.paxtonconnect.view.SettingsActivity
import uk.co.valbeto.paxtonconnect.view.SiteListActivity
import uk.co.valbeto.paxtonconnect.view.SiteLoginActivity
import uk.co.valbeto.paxtonconnect.view.SitePickerActivity
import uk.co.valbeto.paxtonconnect.view.WebViewActivity

/**
 * The site list and its routing, edit mode, settings, the first-use offer and the review request,
 * all through the app's own screens.
 */
@RunWith(RobolectricTestRunner::class)
class SiteListTest {

    /**
     * Application context shared by every helper and test; the sites and preferences written
     * through it are what the launched screens read.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Saves a site with an empty access token whose authority depends only on the type: Net2 gets
     * cloudsite.example and any other type gets accessremote.example. Because of this, a Valbeto10
     * site "ABC123" is listed as "accessremote.example/ABC123".
     */
    private fun save(type: SiteType, id: String, nickname: String = "", dateAdded: Long = 0) {
        val authority = if (type == SiteType.Net2) "cloudsite.example" else "accessremote.example"
        PreferencesInteractor.createOrUpdateSite(ctx, Site(type, authority, id, "user", accessToken = "", nickname = nickname, dateAdded = dateAdded))
    }

    /** The list's rows as the screen shows them: name and icon. */
    private fun rows(list: Activity): List<View> {
        // Idling first applies adapter updates posted after a text change, menu pick or deletion,
        // which would otherwise leave stale rows.
        ShadowLooper.idleMainLooper()
        return rows(list, R.id.sitelist_recycler_list)
    }

    /**
     * Reads the siteId text of each row, which the tests expect to be the nickname when one is
     * set, else the id for Net2 and authority/id for the other type.
     */
    private fun names(list: Activity) = rows(list).map { it.findViewById<TextView>(R.id.siteitem_text_siteId).text.toString() }

    /**
     * first throws NoSuchElementException when no row shows that name, so a missing row fails the
     * test at this point.
     */
    private fun row(list: Activity, name: String) = rows(list).first { it.findViewById<TextView>(R.id.siteitem_text_siteId).text == name }

    /**
     * anchorClick must show a PopupMenu, since the latest one shown is taken. The item is found by
     * id and passed to the shadow's listener, and the looper is idled so the list reflects the
     * choice.
     */
    private fun pickMenuItem(anchorClick: () -> Unit, itemId: Int) {
        anchorClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
        ShadowLooper.idleMainLooper()
    }

    private fun toolbarMenu(list: Activity, itemId: Int) =
        pickMenuItem({ list.findViewById<View>(R.id.customtoolbar_button_menu).performClick() }, itemId)

    /**
     * One saved site sends the start straight to SiteLoginActivity with that Site as a
     * serializable extra, while two sites keep the list open and start nothing.
     */
    @Test
    fun startRoutesByTheNumberOfSavedSites() {
        save(SiteType.Net2, "demo01")
        val one = launch()
        val login = shadowOf(one).nextStartedActivity
        assertEquals(SiteLoginActivity::class.java.name, login.component!!.className)
        assertEquals("demo01", (login.getSerializableExtra(IntentKeyEnum.Site.key) as Site).id)

        // A different id adds a second site, so a fresh launch now counts two.
        save(SiteType.Valbeto10, "ABC123")
        val two = launch()
        assertNull(shadowOf(two).nextStartedActivity)
    }

    @Test
    fun legacyKeyStoreAndPreferencesBecomeSavedSites() {
        // Reads the private storePass from a new DataTransferInteractor by reflection, so the
        // keystore written here opens with the same password the app uses.
        val storePass = DataTransferInteractor::class.java.getDeclaredField("storePass").run { isAccessible = true; get(DataTransferInteractor()) as CharArray }
        val store = KeyStore.getInstance(KeyStore.getDefaultType())
        store.load(null, storePass)
        // Builds form-encoded pairs joined by "&", with each key and value URL-encoded. For
        // example, "a&b==" becomes "a%26b%3D%3D", which survives a split on "&" and "=".
        fun entry(vararg pairs: Pair<String, String>) = pairs.joinToString("&") { "${URLEncoder.encode(it.first, "utf-8")}=${URLEncoder.encode(it.second, "utf-8")}" }
        // Each entry is stored as a secret key whose bytes are the encoded text, under an alias
        // naming the site type.
        store.setKeyEntry("net2", SecretKeySpec(entry("__username__" to "legacy01", "UserId" to "carol", "SiteUrl" to "https://hostedsites.example", "Password" to "x").toByteArray(), "AES"), storePass, null)
        store.setKeyEntry("p10", SecretKeySpec(entry("__username__" to "dave", "UserId" to "dave@example.com", "SiteUrl" to "https://eu.accessportal.example/XYZ789", "Password" to "a&b==").toByteArray(), "AES"), storePass, null)
        // The keystore is written to the file in filesDir that the launch is expected to read and
        // then delete.
        val file = File(ctx.filesDir, "Xamarin.Social.Accounts")
        file.outputStream().use { store.store(it, storePass) }
        // The friendly name is keyed by the stored username plus "FriendlyName", and the
        // biometrics flag is stored as the string "True".
        ctx.getSharedPreferences(ctx.getString(R.string.legacy_preference_store), Context.MODE_PRIVATE).edit()
            .putString("legacy01FriendlyName", "Old office").putString("BiometricsEnabled", "True").commit()

        // After launch the Net2 entry shows its friendly name, the other shows host/path from its
        // SiteUrl, the password decodes back intact, and the file and old preferences are gone.
        val list = launch()
        assertEquals(setOf("Old office", "eu.accessportal.example/XYZ789"), names(list).toSet())
        assertEquals("a&b==", PreferencesInteractor.getAllSites(ctx).single { it.type == SiteType.Valbeto10 }.accessToken)
        assertFalse(file.exists())
        assertTrue(ctx.getSharedPreferences(ctx.getString(R.string.legacy_preference_store), Context.MODE_PRIVATE).all.isEmpty())
        assertTrue(PreferencesInteractor.getBiometricsEnabled(ctx))
        assertTrue(PreferencesInteractor.getBiometricsOffered(ctx))
    }

    @Test
    fun listShowsNamesAndIconsSearchesAndKeepsItsSort() {
        // dateAdded values 1, 3 and 2 make the expected order newest first: demo02 (shown as "Head
        // office"), then ABC123, then demo01.
        save(SiteType.Net2, "demo01", dateAdded = 1)
        save(SiteType.Net2, "demo02", nickname = "Head office", dateAdded = 3)
        save(SiteType.Valbeto10, "ABC123", dateAdded = 2)
        val list = launch()
        assertEquals(listOf("Head office", "accessremote.example/ABC123", "demo01"), names(list))
        val icon = row(list, "demo01").findViewById<ImageView>(R.id.siteitem_image_logo).drawable
        assertEquals(R.drawable.ic_net2_icon, shadowOf(icon).createdFromResId)
        val p10Icon = row(list, "accessremote.example/ABC123").findViewById<ImageView>(R.id.siteitem_image_logo).drawable
        assertEquals(R.drawable.ic_valbeto10_icon, shadowOf(p10Icon).createdFromResId)

        // Search matches the shown name regardless of case: "HEAD" finds "Head office" and "abc"
        // finds "accessremote.example/ABC123".
        list.findViewById<EditText>(R.id.sitelist_input_search).setText("HEAD")
        assertEquals(listOf("Head office"), names(list))
        list.findViewById<EditText>(R.id.sitelist_input_search).setText("abc")
        assertEquals(listOf("accessremote.example/ABC123"), names(list))
        list.findViewById<View>(R.id.sitelist_button_clear_search).performClick()
        assertEquals(3, names(list).size)

        // The sort menu filters by type, and the choice persists, so a new launch still shows only
        // the Valbeto10 site until Net2 is picked.
        pickMenuItem({ list.findViewById<View>(R.id.sitelist_button_sort).performClick() }, R.id.sortmenu_p10)
        assertEquals(listOf("accessremote.example/ABC123"), names(list))
        val again = launch()
        assertEquals(listOf("accessremote.example/ABC123"), names(again))
        pickMenuItem({ again.findViewById<View>(R.id.sitelist_button_sort).performClick() }, R.id.sortmenu_net2)
        assertEquals(setOf("Head office", "demo01"), names(again).toSet())
    }

    @Test
    fun editModeSelectsRenamesDeletesAndUndoes() {
        save(SiteType.Net2, "demo01")
        save(SiteType.Net2, "demo02")
        val list = launch()
        val rename = list.findViewById<View>(R.id.sitelist_layout_rename)
        val delete = list.findViewById<View>(R.id.sitelist_layout_delete)

        // Edit mode shows a checkbox on every row, and delete stays disabled until something is
        // selected.
        toolbarMenu(list, R.id.site_list_menu_edit)
        val boxes = rows(list).map { it.findViewById<CheckBox>(R.id.siteitem_radio_select) }
        assertTrue(boxes.all { it.visibility == View.VISIBLE })
        assertFalse(delete.isEnabled)
        // Select-all ticks every row and its own toggle; with two selected, delete is enabled but
        // rename is not, as rename needs exactly one selection.
        list.findViewById<View>(R.id.sitelist_select_all_layout).performClick()
        assertTrue(boxes.all { it.isChecked })
        assertTrue(list.findViewById<CheckBox>(R.id.sitelist_select_all_toggle).isChecked)
        assertTrue(delete.isEnabled)
        assertFalse(rename.isEnabled)
        list.findViewById<View>(R.id.sitelist_select_all_layout).performClick()
        assertTrue(boxes.none { it.isChecked })

        // In edit mode a row click toggles that row's selection, and one selection enables rename.
        row(list, "demo02").performClick()
        assertTrue(rename.isEnabled)
        // Rename opens an AlertDialog, and the positive button stores the typed text as the site's
        // nickname.
        rename.performClick()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.renamedialog_input_name).setText("Warehouse")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(setOf("demo01", "Warehouse"), names(list).toSet())

        // A long click also selects the row.
        row(list, "demo01").performLongClick()
        assertTrue(row(list, "demo01").findViewById<CheckBox>(R.id.siteitem_radio_select).isChecked)
        delete.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Warehouse"), names(list))
        // Storage keeps the remaining site under its id demo02 even though the list shows its
        // nickname.
        assertEquals(listOf("demo02"), PreferencesInteractor.getAllSites(ctx).map { it.id })
        // The Undo label is found anywhere in the window regardless of case, and clicking it
        // restores the deleted site.
        findByText(list.window.decorView, "Undo")!!.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(setOf("demo01", "Warehouse"), names(list).toSet())

        // A search shows another site in the ticked row: it is ticked only if that site is selected.
        toolbarMenu(list, R.id.site_list_menu_edit)
        // Selects whatever site sits in the first row, then searches for the second name so that
        // other site moves into the same row view.
        rows(list)[0].performClick()
        val other = names(list)[1]
        list.findViewById<EditText>(R.id.sitelist_input_search).setText(other)
        assertEquals(listOf(other), names(list))
        assertFalse(rows(list)[0].findViewById<CheckBox>(R.id.siteitem_radio_select).isChecked)
    }

    /**
     * Depth-first search that returns the first TextView whose text matches regardless of case, in
     * child order, or null when none does.
     */
    private fun findByText(view: View, text: String): View? {
        if (view is TextView && view.text.toString().equals(text, ignoreCase = true)) return view
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) findByText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    @Test
    fun toolbarMenuOpensSettingsAndAddSite() {
        // Two sites keep the launch on the list, so the toolbar menu is reachable.
        save(SiteType.Net2, "demo01")
        save(SiteType.Net2, "demo02")
        val list = launch()
        toolbarMenu(list, R.id.site_list_menu_settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        toolbarMenu(list, R.id.site_list_context_menu_add_site)
        assertEquals(SitePickerActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        // The add button leads to the same picker as the menu item.
        list.findViewById<View>(R.id.sitelist_button_add_site).performClick()
        assertEquals(SitePickerActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsShowVersionDeletePasswordsPrivacyPolicyAndBiometricsSwitch() {
        // Biometrics are on and a token is saved, and SettingsActivity is built directly rather
        // than through the app start.
        PreferencesInteractor.setBiometricsEnabled(ctx, true)
        PreferencesInteractor.createOrUpdateSite(ctx, Site(SiteType.Net2, "cloudsite.example", "demo01", "alice", accessToken = "saved"))
        val session = installCustomTabsBrowser()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(ctx, SettingsActivity::class.java)).setup().get()
        // The tests expect the rows in this order: version at 0, clear passwords at 1, privacy
        // policy at 2 and the biometrics switch at 3.
        val items = rows(settings, R.id.settings_recycler_holder)
        fun title(i: Int) = items[i].findViewById<TextView>(R.id.settingitem_text_title)
        // Opening Settings with biometrics on keeps the saved passwords.
        assertEquals("saved", PreferencesInteractor.getAllSites(ctx).single().accessToken)
        assertEquals("Version: 2.0 SR1 (127)", title(0).text.toString())

        assertTrue(title(1).isEnabled)
        // Clearing passwords shows a toast and blanks the stored access token.
        title(1).performClick()
        assertEquals(ctx.getString(R.string.settings_passwords_cleared), ShadowToast.getTextOfLatestToast())
        assertEquals("", PreferencesInteractor.getAllSites(ctx).single().accessToken)

        // The privacy policy opens through the custom tabs browser installed above, which records
        // a session in its first slot.
        title(2).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(session[0] != null)
        assertEquals("https://privacy-policy.example/4970", shadowOf(settings).nextStartedActivity.dataString)

        // The switch starts from the stored flag, and one click turns biometrics off in storage.
        val switch = items[3].findViewById<SwitchCompat>(R.id.settingitem_control_switch)
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(PreferencesInteractor.getBiometricsEnabled(ctx))

        // A row bound again for another item, as the list recycles it, shows only that item.
        val recycler = settings.findViewById<RecyclerView>(R.id.settings_recycler_holder)
        val adapter = recycler.adapter as SettingListAdapter
        val holder = adapter.onCreateViewHolder(recycler, 0)
        // Binding one holder to the switch row, then row 2, then row 0 means the last bind must
        // undo the switch visibility and title colour left over from earlier binds.
        listOf(3, 2, 0).forEach { adapter.onBindViewHolder(holder, it) }
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.settingitem_control_switch).visibility)
        assertEquals(title(0).currentTextColor, holder.itemView.findViewById<TextView>(R.id.settingitem_text_title).currentTextColor)
    }


    @Test
    fun firstUseOffersBiometricsOnce() {
        // With no saved sites, the launch leads on to the picker, which shows the first-use
        // biometrics offer.
        val picker = follow(launch())
        val offer = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(ctx.getString(R.string.first_use_title), shadowOf(offer).title.toString())
        // Accepting turns biometrics on.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(PreferencesInteractor.getBiometricsEnabled(ctx))

        // Resetting the dialog record lets the check below tell whether a second picker shows the
        // offer again. None should appear, since the offer is now marked as made.
        ShadowAlertDialog.reset()
        Robolectric.buildActivity(SitePickerActivity::class.java, Intent(ctx, SitePickerActivity::class.java)).setup()
        ShadowLooper.idleMainLooper()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(picker is SitePickerActivity)
    }

    @Test
    fun cancellingTheFirstUseOfferLeavesBiometricsOff() {
        // Declining still marks the offer as made, so it is not shown again, but leaves biometrics
        // off.
        follow(launch())
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(PreferencesInteractor.getBiometricsEnabled(ctx))
        assertTrue(PreferencesInteractor.getBiometricsOffered(ctx))
    }

    @Test
    fun reviewIsRequestedFromPlayAfterEnoughSiteLaunches() {
        save(SiteType.Net2, "demo01")
        save(SiteType.Net2, "demo02")
        val list = launch()
        val site = PreferencesInteractor.getAllSites(ctx).first()
        val launchBundle = android.os.Bundle().apply {
            putString(IntentKeyEnum.LaunchUrl.key, "https://demo01.cloudsite.example")
            putSerializable(IntentKeyEnum.Site.key, site)
        }
        // The test expects the review counter to read 25 after six web view opens of the same
        // site.
        repeat(6) { uk.co.valbeto.paxtonconnect.router.AppRouter.openWebView(list, launchBundle) }
        assertEquals(25, PreferencesInteractor.retrieveReviewCounter(ctx))
        // At the threshold the real review library is asked; with no Play Store here it fails,
        // so the counter stays and the next launch asks again.
        uk.co.valbeto.paxtonconnect.router.AppRouter.openWebView(list, launchBundle)
        ShadowLooper.idleMainLooper()
        assertEquals(25, PreferencesInteractor.retrieveReviewCounter(ctx))
        // The web view is still started after the failed review request.
        assertEquals(WebViewActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun screenOffClearsBiometricVerification() {
        // Biometrics are on with a saved site, so the launch shows a biometric prompt that the
        // shadow then passes.
        PreferencesInteractor.setBiometricsEnabled(ctx, true)
        PreferencesInteractor.createOrUpdateSite(ctx, Site(SiteType.Net2, "cloudsite.example", "demo01", "alice", accessToken = "stale"))
        launch()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
        assertTrue(BiometricPresenter.hasVerified())
        // The screen-off broadcast reaches the app's receiver once the looper is idled, and it
        // clears the verified state.
        ctx.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        ShadowLooper.idleMainLooper()
        assertFalse(BiometricPresenter.hasVerified())
    }
}
