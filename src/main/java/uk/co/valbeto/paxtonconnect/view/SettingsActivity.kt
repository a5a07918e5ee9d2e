/*
 * Builds the settings screen from a fixed list of four SettingsItem entries, each pairing a label
 * with an optional callback, and shows them in a vertical RecyclerView through SettingListAdapter.
 * The callbacks write through PreferencesInteractor and BiometricPresenter, so a change takes
 * effect as soon as a row is used. The binding is inflated and set as content before the
 * background and list are attached to its views. The toolbar back action and the home menu item
 * both finish the screen with the same slide-to-the-left animation.
 */
package uk.co.valbeto.paxtonconnect.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import uk.co.valbeto.paxtonconnect.BuildConfig
import uk.co.valbeto.paxtonconnect.R
import uk.co.valbeto.paxtonconnect.adapter.SettingListAdapter
import uk.co.valbeto.paxtonconnect.databinding.ActivitySettingsBinding
import uk.co.valbeto.paxtonconnect.entity.SettingsItem
import uk.co.valbeto.paxtonconnect.enumeration.IntentKeyEnum
import uk.co.valbeto.paxtonconnect.enumeration.SettingTypeEnum
import uk.co.valbeto.paxtonconnect.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonconnect.presenter.BiometricPresenter
import uk.co.valbeto.paxtonconnect.router.AppRouter

class SettingsActivity: BaseActivity() {

    /**
     * Assigned in onCreate before any use; because it is lateinit, reading it earlier throws.
     */
    private lateinit var viewBinding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this

        // Create the new view binding for this Activity
        viewBinding = ActivitySettingsBinding.inflate(LayoutInflater.from(ctx))

        // Set the content view for this Activity
        setContentView(viewBinding.root)

        // Apply the shared background image
        SharedViewObject.applyBackgroundImage(ctx, viewBinding.settingsImageBackground)

        // Create the list of items to be displayed on screen
        val settingsItems = listOf(
            SettingsItem(SettingTypeEnum.Button, "${getString(R.string.settings_version)}: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", null),
            SettingsItem(SettingTypeEnum.Button, getString(R.string.settings_delete_passwords), {
                // Wipes stored passwords, then confirms with a short toast; like the switch row,
                // this row is also given whether biometric authentication is available.
                PreferencesInteractor.clearSavedPasswords(ctx)
                Toast.makeText(this, getString(R.string.settings_passwords_cleared), Toast.LENGTH_SHORT).show()
            }, null, BiometricPresenter.canAuthenticate(ctx)),
            SettingsItem(SettingTypeEnum.Button, getString(R.string.settings_privacy_policy), {
                AppRouter.displayPrivacyPolicy(ctx)
            }),
            SettingsItem(SettingTypeEnum.Switch, getString(R.string.settings_biometrics_toggle), {
                // The callback argument carries the switch's new checked state under the
                // SwitchChecked key.
                val state = it.getBoolean(IntentKeyEnum.SwitchChecked.key)
                PreferencesInteractor.setBiometricsEnabled(ctx, state)

                // Should biometrics be disabled, remove any prior verification saves
                if(!state) {
                    // Turning biometrics off also drops any saved verification, so it does not
                    // outlive the setting.
                    BiometricPresenter.removeVerification()
                }
            }, PreferencesInteractor.getBiometricsEnabled(ctx), BiometricPresenter.canAuthenticate(ctx))
        )

        // Attach the list data to the RecyclerView
        viewBinding.settingsRecyclerHolder.layoutManager = LinearLayoutManager(ctx)
        // Items are built once here, so the switch's starting value is the stored preference as
        // read when the screen was created.
        viewBinding.settingsRecyclerHolder.adapter = SettingListAdapter(ctx,  settingsItems)

        // Enable return to the previous Activity
        actionBar?.setHomeButtonEnabled(true)
        // Both the framework and support action bars are configured; the safe call skips whichever
        // one is absent.
        actionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setupToolbar(
            viewBinding.settingsToolbar,
            getString(R.string.settings_title),
            {
                finish()
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_left)
            },
            null
        )
    }

    // Handle item selection events
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the home item is handled here; every other id falls through to the superclass.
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
