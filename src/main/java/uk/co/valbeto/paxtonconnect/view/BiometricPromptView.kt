/*
 * Builds the settings for a strong-biometric check; the caller must still pass them to a
 * BiometricPrompt to show it.
 */
package uk.co.valbeto.paxtonconnect.view

import android.content.Context
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import uk.co.valbeto.paxtonconnect.R

object BiometricPromptView {
    fun getPrompt(ctx: Context) : BiometricPrompt.PromptInfo {
        // A negative button text is needed here because device credentials are not among the
        // allowed authenticators.
        return BiometricPrompt.PromptInfo.Builder()
            .setTitle(ctx.getString(R.string.biometric_prompt_verification_title))
            .setNegativeButtonText(ctx.getString(android.R.string.cancel))
            .setConfirmationRequired(false)
            .setAllowedAuthenticators(BIOMETRIC_STRONG)
            .build()
    }
}
