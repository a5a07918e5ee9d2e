/*
 * Shows a prompt asking whether to turn on biometric login and stores the answer through
 * PreferencesInteractor.
 */
package uk.co.valbeto.paxtonconnect.view

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import uk.co.valbeto.paxtonconnect.R
import uk.co.valbeto.paxtonconnect.interactor.PreferencesInteractor

object FirstUseBiometricDialog {
    fun createAndShow(ctx: Context) {
        // set true so as to no longer offer
        PreferencesInteractor.setBiometricsOffered(ctx, true)

        // The offered flag is saved before the dialog shows, so dismissing it without pressing a
        // button leaves the enabled setting unchanged while offered stays true.
        AlertDialog.Builder(ctx)
            .setTitle(ctx.getString(R.string.first_use_title))
            .setMessage(ctx.getString(R.string.first_use_body))

            .setNegativeButton(android.R.string.cancel) { _: DialogInterface, _: Int ->
                PreferencesInteractor.setBiometricsEnabled(ctx, false)
            }

            .setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
                PreferencesInteractor.setBiometricsEnabled(ctx, true)
            }

            .setOnDismissListener { }

            .show()
    }
}
