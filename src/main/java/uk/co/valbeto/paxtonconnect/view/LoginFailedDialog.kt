/*
 * Shows a login-failure alert whose message is chosen from the response code carried in a bundle.
 */
package uk.co.valbeto.paxtonconnect.view

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import uk.co.valbeto.domain.enumeration.HttpResponseCode
import uk.co.valbeto.paxtonconnect.R
import uk.co.valbeto.paxtonconnect.enumeration.IntentKeyEnum

object LoginFailedDialog {
    fun createAndShow(ctx: Context, bundle: Bundle) {
        // Without the key no dialog appears; otherwise getInt would return 0 and show the
        // undetermined message.
        if (!bundle.containsKey(IntentKeyEnum.ResponseCode.key)) return

        AlertDialog.Builder(ctx)
            .setTitle(ctx.getString(R.string.login_failed_title))
            .setMessage(extractFailureReason(ctx, bundle.getInt(IntentKeyEnum.ResponseCode.key)))
            .setNeutralButton(android.R.string.ok, null)
            .show()
    }

    private fun extractFailureReason(ctx: Context, responseCode: Int) : String {
        // Bad request and unauthorized both give the invalid-login text, and not found gives the
        // missing-site text. Every other code, including 0, falls through to the undetermined
        // text.
        return if (responseCode == HttpResponseCode.BadRequest.code || responseCode == HttpResponseCode.Unauthorized.code) {
            ctx.getString(R.string.login_failed_invalid_login)
        }
        else if (responseCode == HttpResponseCode.NotFound.code) {
            ctx.getString(R.string.login_failed_site_nonexistant)
        }
        else {
            ctx.getString(R.string.login_failed_undetermined)
        }
    }
}
