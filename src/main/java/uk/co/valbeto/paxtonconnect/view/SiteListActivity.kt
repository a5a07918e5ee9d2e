/*
 * Shows the saved sites in a list and sends the user to the site picker, to the login view, or
 * straight into a login that reuses a stored access token. onCreate reads the sites from
 * PreferencesInteractor and uses the site count to choose what happens at start-up. It then wires
 * the adapter, toolbar, sort popup, search filter and a screen-off receiver that clears biometric
 * verification. onResume reloads and re-sorts the adapter, installs its click, long-press,
 * selection and delete callbacks, and registers a notification listener under the activity's tag.
 * An edit mode, tracked by actionsShown, slides an actions bar in or out and shows per-row
 * checkboxes; onDestroy releases the listener, the receiver, the adapter and the communication
 * presenter.
 */
package uk.co.valbeto.paxtonconnect.view

import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.widget.CheckBox
import android.widget.PopupMenu

import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.google.android.material.snackbar.Snackbar

import java.util.Locale

import uk.co.valbeto.domain.enumeration.InternalNotificationTypeEnum
import uk.co.valbeto.domain.receiver.ContextualLockReceiver
import uk.co.valbeto.domain.router.InternalNotificationManager
import uk.co.valbeto.paxtonconnect.R
import uk.co.valbeto.paxtonconnect.adapter.SiteListAdapter
import uk.co.valbeto.paxtonconnect.databinding.ActivitySiteListBinding
import uk.co.valbeto.paxtonconnect.entity.Site
import uk.co.valbeto.paxtonconnect.enumeration.IntentKeyEnum
import uk.co.valbeto.paxtonconnect.enumeration.LoginStateEnum
import uk.co.valbeto.paxtonconnect.enumeration.NavMenuItemEnum
import uk.co.valbeto.paxtonconnect.enumeration.SortMenuEnum
import uk.co.valbeto.paxtonconnect.enumeration.VerificationResultEnum
import uk.co.valbeto.paxtonconnect.interactor.DataTransferInteractor
import uk.co.valbeto.paxtonconnect.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonconnect.presenter.BiometricPresenter
import uk.co.valbeto.paxtonconnect.presenter.CommunicationPresenter
import uk.co.valbeto.paxtonconnect.presenter.LoginPresenter
import uk.co.valbeto.paxtonconnect.router.AppRouter

class SiteListActivity : BaseActivity() {

    /**
     * Key for the internal notification listener; onResume registers under it and onDestroy
     * unregisters with it, so both must use this same value.
     */
    private val tag = "SiteListActivity"

    /**
     * Started in onCreate and destroyed in onDestroy, so its lifetime matches the activity.
     */
    private lateinit var communicationPresenter: CommunicationPresenter
    /**
     * Assigned in onCreate; the click handler checks isInitialized before using it and falls back
     * to the login view otherwise.
     */
    private lateinit var loginPresenter: LoginPresenter
    private lateinit var viewBinding: ActivitySiteListBinding
    /**
     * Nullable because it is only created partway through onCreate; onDestroy unregisters it only
     * when it is non-null.
     */
    private var lockReceiver: ContextualLockReceiver? = null

    /**
     * True between showActions and hideActions; siteClicked reads it to choose between toggling a
     * checkbox and logging in.
     */
    private var actionsShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(this) {
            // Must run before anything else touches viewBinding, because a lateinit property
            // throws if it is read before it is assigned.
            viewBinding = ActivitySiteListBinding.inflate(LayoutInflater.from(this))
            setContentView(viewBinding.root)

            SharedViewObject.applyBackgroundImage(this, viewBinding.sitelistImageBackground)

            val transferInteractor = DataTransferInteractor()
            // Legacy data is migrated before getAllSites is read below, so migrated sites count
            // towards the start-up decision and appear in the list.
            if (transferInteractor.legacyDataRetrievable(this)) {
                transferInteractor.transferLegacyData(this)
            }

            P10CustomTabView.setup(this)

            // Set to Ready here so that loginFromList can use it at once, including from the
            // single-site branch a few lines down.
            loginPresenter = LoginPresenter(this) {}
            loginPresenter.currentLoginState = LoginStateEnum.Ready

            communicationPresenter = CommunicationPresenter(this)
            communicationPresenter.startServer()

            // handle site count accordingly
            val sites = PreferencesInteractor.getAllSites(this)
            // The site count picks the start-up path. With 0 sites the picker opens. With exactly
            // 1 site, an empty access token opens the login view, and a stored token goes to a
            // biometric check. With 2 or more sites the user stays on this list and chooses.
            when (sites.size) {
                0 -> AppRouter.openSitePickerView(this)
                1 -> {
                    val site = sites[0]
                    // Site doesn't have an access token, login as usual
                    if (site.accessToken.isEmpty()) {
                        val bundle = Bundle()
                        bundle.putSerializable(IntentKeyEnum.Site.key, site)
                        bundle.putSerializable(IntentKeyEnum.SiteType.key, site.type)

                        AppRouter.openLoginView(this, bundle)
                    } else {
                        // Open Biometric check here
                        BiometricPresenter.verifyUser(this) { result: VerificationResultEnum ->
                            when (result) {
                                // Success logs in directly with the stored token, and any other
                                // result falls back to the login view. This start-up path does not
                                // read getBiometricsEnabled, unlike the click path set up in
                                // onResume.
                                VerificationResultEnum.Success -> loginFromList(site)
                                else -> {
                                    val bundle = Bundle()
                                    bundle.putSerializable(IntentKeyEnum.Site.key, site)
                                    bundle.putSerializable(IntentKeyEnum.SiteType.key, site.type)

                                    AppRouter.openLoginView(this, bundle)
                                }
                            }
                        }
                    }
                }
                else -> {
                    // no further action
                }
            }

            // The adapter starts from the same list read above; onResume calls updateData
            // afterwards, so the rows are reloaded every time the activity resumes.
            viewBinding.sitelistRecyclerList.layoutManager = LinearLayoutManager(this)
            // Set the adapter
            viewBinding.sitelistRecyclerList.adapter = SiteListAdapter(this, sites)

            // Edit enters the same selection mode as a long press, and Settings and AddSite route
            // to their own screens; other items are ignored.
            setupToolbar(viewBinding.sitelistToolbar, null, null) { menuItemEnum ->
                when (menuItemEnum) {
                    NavMenuItemEnum.Edit -> {
                        // Open Actions
                        showActions()
                    }
                    NavMenuItemEnum.Settings -> AppRouter.openSettingsView(this)
                    NavMenuItemEnum.AddSite -> AppRouter.openSitePickerView(this)
                    else -> { /* No Action */ }
                }
            }

            // If the custom drawable cannot be loaded, the decoration keeps its default divider
            // rather than failing.
            val divider = DividerItemDecoration(this, LinearLayoutManager.VERTICAL)
            ContextCompat.getDrawable(this, R.drawable.recyler_divider)?.let {
                divider.setDrawable(it)
            }
            viewBinding.sitelistRecyclerList.addItemDecoration(divider)

            viewBinding.sitelistButtonSort.setOnClickListener {
                val popup = PopupMenu(this, viewBinding.sitelistButtonSort)
                // Menu ids are mapped to a sort order, and unknown ids return false so the click
                // is not consumed.
                popup.setOnMenuItemClickListener { item ->
                    val menuItemEnum: SortMenuEnum = when (item.itemId) {
                        R.id.sortmenu_p10 -> SortMenuEnum.Valbeto10
                        R.id.sortmenu_net2 -> SortMenuEnum.Net2
                        R.id.sortmenu_added -> SortMenuEnum.RecentlyAdded
                        R.id.sortmenu_date -> SortMenuEnum.Date
                        else -> return@setOnMenuItemClickListener false
                    }
                    // The chosen order is saved before the adapter re-sorts, so onResume can apply
                    // it again through retrieveSort after the data is reloaded.
                    PreferencesInteractor.updateSort(this, menuItemEnum)
                    val adapter = viewBinding.sitelistRecyclerList.adapter as? SiteListAdapter
                    adapter?.sortData(this, menuItemEnum)
                    return@setOnMenuItemClickListener true
                }
                val menuInflater: MenuInflater = popup.menuInflater
                // A new popup is built and inflated on every tap, so no menu state carries over
                // between taps.
                menuInflater.inflate(R.menu.sitelist_menu_sort, popup.menu)
                popup.show()
            }

            viewBinding.sitelistInputSearch.addTextChangedListener( object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    val adapter = viewBinding.sitelistRecyclerList.adapter as? SiteListAdapter
                    // The query is lowercased with Locale.ROOT so matching does not depend on the
                    // device language; typing "Office" filters with "office".
                    adapter?.filterSites(s.toString().lowercase(Locale.ROOT))
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) { /* Not needed */ }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { /* Not needed */ }

            })

            // setText("") makes afterTextChanged run with an empty query, so the full list comes
            // back through the same filter path.
            viewBinding.sitelistButtonClearSearch.setOnClickListener {
                // Clear text and return focus
                viewBinding.sitelistInputSearch.setText("")
                this.hideKeyboard()
                viewBinding.sitelistInputSearch.clearFocus()
            }

            viewBinding.sitelistImageSearchIcon.setOnClickListener {
                viewBinding.sitelistInputSearch.requestFocus()
                this.showKeyboard()
            }

            viewBinding.sitelistButtonAddSite.setOnClickListener {
                AppRouter.openSitePickerView(this)
            }

            // Tapping the background or the base layout leaves edit mode, hides the keyboard and
            // drops focus from the search box.
            this.addBaseTappedListeners()

            // Setup listener for phone lock, clearing the verification when the screen turns off
            this@SiteListActivity.lockReceiver = ContextualLockReceiver {
                // Clearing verification when the screen turns off means hasVerified no longer lets
                // a later tap skip the biometric prompt.
                BiometricPresenter.removeVerification()
            }

            val iFilter = IntentFilter()
            iFilter.addAction(Intent.ACTION_SCREEN_OFF)
            // Registered in onCreate and unregistered in onDestroy, so it listens for the whole
            // life of the activity, including while it is paused.
            registerReceiver(this@SiteListActivity.lockReceiver, iFilter)
        }
    }

    private fun addBaseTappedListeners() {
        // A single handler is shared by both views so that tapping either one resets the screen in
        // exactly the same way.
        val eventHandler: () -> Unit = {
            this@SiteListActivity.hideKeyboard()
            this@SiteListActivity.hideActions()
            this@SiteListActivity.viewBinding.sitelistInputSearch.clearFocus()
        }

        this.viewBinding.sitelistLayoutBase.setOnClickListener {
            eventHandler()
        }

        this.viewBinding.sitelistImageBackground.setOnClickListener {
            eventHandler()
        }
    }

    // Display actions bar, select all, deselect all view and update checkboxes
    private fun showActions() {
        // showActions moves the bar to minus the dimension and hideActions to plus it. With a 56
        // px dimension, for example, the bar moves between -56 and +56 from its laid-out position.
        this.actionsShown = true

        // Calculate offset for actions bar
        val height = -this.resources.getDimensionPixelSize(R.dimen.actionbar_height)

        // Hide add button and show select all view
        viewBinding.sitelistButtonAddSite.visibility = View.INVISIBLE
        viewBinding.sitelistSelectAllLayout.visibility = View.VISIBLE

        // Animate the actionsbar into view
        viewBinding.sitelistLayoutActions.animate().translationY(height.toFloat())

        // If the adapter is not a SiteListAdapter, the bar has already moved but the buttons get
        // no listeners and no checkboxes are shown.
        val adapter = viewBinding.sitelistRecyclerList.adapter as? SiteListAdapter ?: return

        // Setup clickListeners for delete and edit buttons
        this.viewBinding.sitelistLayoutRename.setOnClickListener {
            adapter.renameSite()
        }
        this.viewBinding.sitelistLayoutDelete.setOnClickListener {
            adapter.deleteSelectedSites()
        }

        // Rows are reached through getChildAt. It returns null for indices past the attached
        // children, and the ?. chain skips those.
        for (position in 0..adapter.itemCount) {
            val view = this.viewBinding.sitelistRecyclerList.getChildAt(position)?.findViewById<CheckBox>(R.id.siteitem_radio_select)
            view?.visibility = View.VISIBLE
        }

        // Brings the rename and delete buttons in line with any selection that already exists when
        // edit mode opens.
        this.updateActions(adapter.selectedSites.size)
    }

    /**
     * Rename needs exactly one selected site, and delete needs at least one. With 3 selected,
     * delete is enabled and rename is disabled at 0.5 alpha. With 0 selected, both are disabled
     * and dimmed.
     */
    private fun updateActions(numberOfSites: Int) {
        when (numberOfSites) {
            1 -> {
                this.viewBinding.sitelistLayoutDelete.isEnabled = true
                this.viewBinding.sitelistLayoutRename.isEnabled = true
                this.viewBinding.sitelistLayoutDelete.alpha = 1.0f
                this.viewBinding.sitelistLayoutRename.alpha = 1.0f
            }
            0 -> {
                this.viewBinding.sitelistLayoutDelete.isEnabled = false
                this.viewBinding.sitelistLayoutRename.isEnabled = false
                this.viewBinding.sitelistLayoutDelete.alpha = 0.5f
                this.viewBinding.sitelistLayoutRename.alpha = 0.5f
            }
            else -> {
                this.viewBinding.sitelistLayoutDelete.isEnabled = true
                this.viewBinding.sitelistLayoutRename.isEnabled = false
                this.viewBinding.sitelistLayoutDelete.alpha = 1.0f
                this.viewBinding.sitelistLayoutRename.alpha = 0.5f
            }
        }
    }

    // Return list to default state
    private fun hideActions() {
        this.actionsShown = false
        // A positive offset here, compared with the negative one in showActions, moves the bar the
        // other way.
        val height = this.resources.getDimensionPixelSize(R.dimen.actionbar_height)

        // hide edit buttons and show add button again
        viewBinding.sitelistButtonAddSite.visibility = View.VISIBLE
        viewBinding.sitelistSelectAllLayout.visibility = View.GONE

        // Animate the actionsbar out of view
        viewBinding.sitelistLayoutActions.animate().translationY(height.toFloat())

        // Without a SiteListAdapter the bar and buttons are reset, but the checkboxes and the
        // selection are left as they are.
        val adapter = viewBinding.sitelistRecyclerList.adapter as? SiteListAdapter ?: return

        // Uncheck and hide the selection checkboxes
        for (position in 0..adapter.itemCount) {
            // apply returns the checkbox after unchecking it, so the chained visibility assignment
            // hides that same box.
            this.viewBinding.sitelistRecyclerList.getChildAt(position)?.findViewById<CheckBox>(R.id.siteitem_radio_select)?.apply {
                isChecked = false
            }?.visibility = View.GONE

            // Clears the adapter's selection so selectedSites matches the checkboxes that were
            // just unchecked.
            adapter.clearSelectedSites()
        }
    }

    override fun onResume() {
        super.onResume()
        with(this) {
            // disable biometrics if verification is no longer possible
            if (!BiometricPresenter.canAuthenticate(this)) {
                // If the device can no longer authenticate, the stored preference is switched off,
                // so the click path below stops offering the biometric prompt.
                PreferencesInteractor.setBiometricsEnabled(this, false)
            }

            // Every resume begins outside edit mode, whatever state the screen was left in.
            this.hideActions()

            // update site list
            val adapter = this.viewBinding.sitelistRecyclerList.adapter as? SiteListAdapter
            adapter?.apply {

                // Reloads from preferences so that sites added, renamed or removed on other
                // screens appear here.
                this.updateData(this@with)
                this.clearSelectedSites()

                for (position in 0..itemCount) {
                    this@with.viewBinding.sitelistRecyclerList.getChildAt(position)?.findViewById<CheckBox>(R.id.siteitem_radio_select)?.apply {
                        isChecked = false
                    }?.visibility = View.GONE

                    this.clearSelectedSites()
                }

                // The saved sort is applied again after the reload, since updateData replaces the
                // rows.
                adapter.sortData(this@with, PreferencesInteractor.retrieveSort(this@with))

                // listener to show snackbar confirmation when deleting sites
                adapter.sitesDeleted = { sites ->
                    if (sites.isNotEmpty()) {
                        // The count is put in place of the "{0}" placeholder, and then a space and
                        // the singular or plural word are added. Deleting 2 sites gives the title
                        // text with "2" followed by the plural string.
                        val title = StringBuilder(getString(R.string.site_deleted_snackbar_title).replace("{0}", sites.size.toString())).append(" ")
                        if (sites.size == 1) title.append(getString(R.string.site_singular)) else title.append(getString(R.string.site_plural))
                        val undo = getString(R.string.site_deleted_snackbar_undo)
                        Snackbar.make(this@with.viewBinding.root, title, Snackbar.LENGTH_LONG).setAction(undo) {
                            // Restore items
                            for (site in sites) {
                                // Undo writes each deleted site back to preferences; the list is
                                // then reloaded so the restored rows come back.
                                PreferencesInteractor.createOrUpdateSite(this@with, site)
                            }

                            // Update list to show re-added sites
                            adapter.updateData(this@with)
                        }.show()
                    }
                }

                // setup site click listener to check box, log in or open log in view
                this.siteClicked = { site, view ->
                    if (this@with.actionsShown) {
                        // In edit mode a tap only flips that row's checkbox and never starts a
                        // login.
                        view.findViewById<CheckBox>(R.id.siteitem_radio_select)?.let { check -> check.isChecked = !check.isChecked }
                    } else {
                        // Check if supports verification
                        when {
                            // Shouldn't log in, move to login screen
                            !BiometricPresenter.canAuthenticate(this@with) -> {
                                // The checks run in order. A device that cannot authenticate
                                // always goes to the login view. An earlier verification allows a
                                // direct login, and otherwise the token and the biometrics
                                // preference decide.
                                val bundle = Bundle()
                                bundle.putSerializable(IntentKeyEnum.Site.key, site)
                                bundle.putSerializable(IntentKeyEnum.SiteType.key, site.type)
                                AppRouter.openLoginView(this@with, bundle)
                            }
                            // Has already been verified and can be logged in with
                            BiometricPresenter.hasVerified() -> {
                                // Check the login presenter is ready
                                if (!this@with::loginPresenter.isInitialized) {
                                    // loginPresenter is set in onCreate, and this branch covers
                                    // the case where it is not yet initialized by using the login
                                    // view instead.
                                    val bundle = Bundle()
                                    bundle.putSerializable(IntentKeyEnum.Site.key, site)
                                    bundle.putSerializable(IntentKeyEnum.SiteType.key, site.type)
                                    AppRouter.openLoginView(this@with, bundle)
                                } else {
                                    // sites without an access token must log in through the login view
                                    if (site.accessToken.isEmpty()) {
                                        // Log in to site through login view
                                        val bundle = Bundle()
                                        bundle.putSerializable(IntentKeyEnum.Site.key, site)
                                        bundle.putSerializable(IntentKeyEnum.SiteType.key, site.type)
                                        // A session that is already verified still needs a stored
                                        // access token to log in from the list.
                                        AppRouter.openLoginView(this@with, bundle)
                                    } else {
                                        // login from list
                                        this@with.loginFromList(site)
                                    }
                                }
                            }
                            else -> {
                                // Site doesn't have an access token, login as usual
                                if (site.accessToken.isEmpty()) {
                                    val bundle = Bundle()
                                    bundle.putSerializable(IntentKeyEnum.Site.key, site)
                                    bundle.putSerializable(IntentKeyEnum.SiteType.key, site.type)
                                    // Without a stored token there is nothing to log in with, so
                                    // the user has to enter details in the login view.
                                    AppRouter.openLoginView(this@with, bundle)
                                } else if (PreferencesInteractor.getBiometricsEnabled(this@with)) {
                                    // Biometrics enabled, open Biometric check here
                                    BiometricPresenter.verifyUser(this@with) { result: VerificationResultEnum ->
                                        when (result) {
                                            // A successful prompt logs in with the stored token,
                                            // and a failed or cancelled one falls back to the
                                            // login view.
                                            VerificationResultEnum.Success -> loginFromList(site)
                                            else -> {
                                                val bundle = Bundle()
                                                bundle.putSerializable(IntentKeyEnum.Site.key, site)
                                                bundle.putSerializable(IntentKeyEnum.SiteType.key, site.type)

                                                AppRouter.openLoginView(this@with, bundle)
                                            }
                                        }
                                    }
                                } else {
                                    // Biometrics disabled, log in through the login view
                                    val bundle = Bundle()
                                    bundle.putSerializable(IntentKeyEnum.Site.key, site)
                                    bundle.putSerializable(IntentKeyEnum.SiteType.key, site.type)

                                    // With a token stored but biometrics turned off, the login
                                    // view is used rather than logging in silently.
                                    AppRouter.openLoginView(this@with, bundle)
                                }
                            }
                        }
                    }
                }

                // setup listener to open actions when a site is long pressed
                this.siteLongPress = {
                    showActions()
                }

                // update actions states if a site has been selected or deselected
                this.siteSelectionChanged = { numberOfSites ->
                    // update actions to reflect new number of sites
                    this@with.updateActions(numberOfSites)
                    with(this@SiteListActivity.viewBinding) {

                        // Update toggle to reflect if all sites are selected
                        if (adapter.selectedSites.size == this@with.sitelistRecyclerList.childCount) {
                            // The toggle is checked only when the number selected equals
                            // childCount, the attached rows, not itemCount. With 5 attached rows
                            // and 5 selected it is checked, and with 4 selected it is not.
                            this@with.sitelistSelectAllToggle.isChecked = true
                        } else {
                            this@with.sitelistSelectAllToggle.isChecked = false
                        }
                    }
                }

                // select or deselect all sites from the select all view
                this@with.viewBinding.sitelistSelectAllLayout.setOnClickListener {
                    // getAllSitesSelected picks the direction. If everything is selected, every
                    // attached checkbox is cleared; otherwise every attached checkbox is checked.
                    if (adapter.getAllSitesSelected()) {
                        // deselect all sites
                        for (view in this@with.viewBinding.sitelistRecyclerList.children) {
                            val checkbox = view.findViewById<CheckBox>(R.id.siteitem_radio_select)
                            checkbox.isChecked = false
                        }
                    } else {
                        // select all sites
                        for (view in this@with.viewBinding.sitelistRecyclerList.children) {
                            val checkbox = view.findViewById<CheckBox>(R.id.siteitem_radio_select)
                            checkbox.isChecked = true
                        }
                    }
                }

                // Register notification listener for site updates
                InternalNotificationManager.registerNotificationListener(this@SiteListActivity.tag) { _, type ->
                    when (type) {
                        // A site update reloads the data, clears the selection and leaves edit
                        // mode, so no checkbox stays pointing at rows that have changed.
                        InternalNotificationTypeEnum.SiteUpdate -> {
                            this@with.viewBinding.sitelistRecyclerList.adapter.apply {
                                (this as? SiteListAdapter)?.updateData(this@with)
                                (this as? SiteListAdapter)?.clearSelectedSites()
                                this@with.hideActions()
                            }
                        }
                        else -> { /* Other events do not require action. */ }
                    }
                }
            }
        }
    }

    /**
     * Called from the single-site start-up path and from the site click handler. It shows a
     * looping progress animation while loginPresenter logs in to the site.
     */
    fun loginFromList(site: Site) {
        // If the animated drawable cannot be created, the method returns before any login is
        // attempted.
        val vectorDrawableCompat = AnimatedVectorDrawableCompat.create(this, R.drawable.ic_animated_balls) ?: return
        vectorDrawableCompat.run {
            // Restarting on end makes the animation loop. post moves the restart out of the end
            // callback and onto the view's message queue.
            registerAnimationCallback(object: Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable?) {
                    this@SiteListActivity.viewBinding.sitelistImageProgressAnimation.post { start() }
                }
            })
            this@SiteListActivity.viewBinding.sitelistImageProgressAnimation.background = this
            start()
        }

        // Show progress animation
        this@SiteListActivity.viewBinding.sitelistImageProgressAnimation.visibility = View.VISIBLE
        this@SiteListActivity.viewBinding.sitelistImageProgressBackground.visibility = View.VISIBLE

        // The callback hides the progress views. On failure it opens the login view with the site,
        // its type and the response code, so the details can be entered again.
        this.loginPresenter.createOrLoginToSite(site) { success: Boolean, responseCode ->
            // Hide animation
            this@SiteListActivity.viewBinding.sitelistImageProgressAnimation.visibility = View.GONE
            this@SiteListActivity.viewBinding.sitelistImageProgressBackground.visibility = View.GONE

            // Stopping ends the animation, so the restart callback is dropped first.
            vectorDrawableCompat.clearAnimationCallbacks()
            vectorDrawableCompat.stop()

            // If the site couldn't be logged in to, open the loginview for account details to be re-entered.
            if (!success) {
                val bundle = Bundle()
                bundle.putSerializable(IntentKeyEnum.Site.key, site)
                bundle.putSerializable(IntentKeyEnum.SiteType.key, site.type)
                // The response code is passed along so the login view receives the reason the
                // direct login failed.
                bundle.putInt(IntentKeyEnum.ResponseCode.key, responseCode)

                AppRouter.openLoginView(this, bundle)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Uses the same tag as the registration in onResume; if the two differed, the listener
        // would stay registered.
        InternalNotificationManager.unregisterNotificationListener(this.tag)

        (this.viewBinding.sitelistRecyclerList.adapter as? SiteListAdapter)?.destroy()

        // Pairs with startServer in onCreate.
        this.communicationPresenter.destroy()

        // The receiver is assigned in onCreate; the null check covers an activity destroyed before
        // that point.
        if (this.lockReceiver != null) {
            unregisterReceiver(this.lockReceiver)
        }
    }
}
