package uk.co.valbeto.paxtonconnect.view

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import uk.co.valbeto.domain.enumeration.InternalNotificationTypeEnum
import uk.co.valbeto.domain.router.InternalNotificationManager
import uk.co.valbeto.paxtonconnect.R
import uk.co.valbeto.paxtonconnect.databinding.DialogSiteRenameBinding
import uk.co.valbeto.paxtonconnect.entity.Site
import uk.co.valbeto.paxtonconnect.enumeration.IntentKeyEnum
import uk.co.valbeto.paxtonconnect.interactor.PreferencesInteractor

/**
 * Renames the site passed in the bundle and saves it straight to preferences.
 */
object RenameSiteDialog {

    /**
     * Shows nothing when the bundle has no Site key.
     */
    fun createAndShow(ctx: Context, bundle: Bundle) {
        // break out early if we can't find a `Site` object
        if (!bundle.containsKey(IntentKeyEnum.Site.key)) {
            return
        }

        // grab the `Site` object
        val site = bundle[IntentKeyEnum.Site.key] as Site

        // Create our rename dialog
        val layoutBinding = DialogSiteRenameBinding.inflate(LayoutInflater.from(ctx))
        val dialogView = layoutBinding.root
        val inputField = dialogView.findViewById<EditText>(R.id.renamedialog_input_name)
        // The field starts with the current nickname, so pressing the positive button without
        // edits saves it unchanged.
        inputField.setText(site.nickname)

        // create and show the rename dialog
        AlertDialog.Builder(ctx)
            .setTitle(ctx.getString(R.string.rename_prompt_title))
            .setMessage(ctx.getString(R.string.rename_prompt_message))
            .setView(dialogView)
            .setNegativeButton(
                ctx.getString(R.string.rename_prompt_negative)) { _, _ ->
                    // Clear the site's nickname
                    site.nickname = ""
                    // The negative button is not a cancel: it saves the site with an empty
                    // nickname.
                    PreferencesInteractor.createOrUpdateSite(ctx, site)

                    // notify listeners data has changed and can be refreshed for site list
                    InternalNotificationManager.notifyListeners(InternalNotificationTypeEnum.SiteUpdate, Bundle())
            }
            .setPositiveButton(
                ctx.getString(R.string.rename_prompt_positive)) { _, _ ->
                    site.nickname = inputField.text.toString()
                    // Saved exactly as typed; an empty field has the same result as the negative
                    // button.
                    PreferencesInteractor.createOrUpdateSite(ctx, site)

                    // notify listeners data has changed and can be refreshed for site list
                    InternalNotificationManager.notifyListeners(InternalNotificationTypeEnum.SiteUpdate, Bundle())
            }
            .setOnDismissListener {
            }
            .show()
    }
}
