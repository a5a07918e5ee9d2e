package uk.co.valbeto.paxtonconnect.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import uk.co.valbeto.domain.enumeration.SiteType
import uk.co.valbeto.paxtonconnect.R
import uk.co.valbeto.paxtonconnect.databinding.ActivitySiteSelectorBinding
import uk.co.valbeto.paxtonconnect.enumeration.IntentKeyEnum
import uk.co.valbeto.paxtonconnect.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonconnect.presenter.BiometricPresenter
import uk.co.valbeto.paxtonconnect.router.AppRouter

class SitePickerActivity: BaseActivity() {

    private lateinit var viewBinding: ActivitySiteSelectorBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Build the UI view binding
        val ctx = this
        viewBinding = ActivitySiteSelectorBinding.inflate(LayoutInflater.from(ctx))

        // Set the content view to this Activity's binding
        setContentView(viewBinding.root)

        // Apply the image that is used on the background of Valbeto10/Valbeto Net2 selection
        SharedViewObject.applyBackgroundImage(ctx, viewBinding.selectorImageBackground)

        // Enable return to the previous Activity
        actionBar?.setHomeButtonEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // As with the framework bar, the null-safe calls do nothing when there is no support bar.
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewBinding.selectorImageP10.setOnClickListener { selectSite(SiteType.Valbeto10) }
        viewBinding.selectorImageNet2.setOnClickListener { selectSite(SiteType.Net2) }

        // Setup the Activity Toolbar without a title
        setupToolbar(
            viewBinding.selectorToolbar,
            null,
            {
                finish()
                // Called after finish() so the reverse slide replaces the default exit animation.
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_left)
            },
            null
        )

        // Ensure biometrics have not been offered before and are supported
        if(!PreferencesInteractor.getBiometricsOffered(ctx) && BiometricPresenter.canAuthenticate(ctx)) {
            AppRouter.displayBiometricOfferingDialog(ctx)
        }
    }

    private fun selectSite(siteType: SiteType) {
        // Create the intent bundle, attach the site type and open the LoginActivity
        val intentBundle = Bundle()
        // The site type is passed as a Serializable under the SiteType key; reading it back needs
        // that same key.
        intentBundle.putSerializable(IntentKeyEnum.SiteType.key, siteType)
        AppRouter.openLoginView(this, intentBundle)
        // Finishing after opening login removes the picker from the back stack, so Back from login
        // does not return here.
        finish()
    }

    // Handle item selection events
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // Return to previous Activity
            android.R.id.home -> {
                finish()
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_left)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
