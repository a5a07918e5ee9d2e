/*
 * Checks whether the device supports strong biometric authentication and, if so, shows a system
 * prompt whose outcome arrives later. verifyUserWithBiometrics first checks availability, then
 * builds a prompt bound to the given activity. It starts that prompt with the prompt info from
 * BiometricPromptView, and each callback result is mapped to a VerificationResultEnum value passed
 * to the caller's handler.
 */
package uk.co.valbeto.paxtonconnect.interactor

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import uk.co.valbeto.paxtonconnect.enumeration.VerificationResultEnum
import uk.co.valbeto.paxtonconnect.view.BiometricPromptView

class BiometricInteractor {

    /**
     * True only when BIOMETRIC_STRONG reports success, so missing hardware or no enrolled
     * biometrics give false.
     */
    fun canAuthenticate(context: Context): Boolean {
        val biometricManager = BiometricManager.from(context)
        return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun verifyUserWithBiometrics(
        context: Context,
        fragmentActivity: FragmentActivity,
        completionHandler: (VerificationResultEnum) -> Unit
    ): Boolean {

        // On this early false the handler is never called, so callers must act on the returned
        // value themselves.
        if (!canAuthenticate(context)) {
            return false
        }

        val biometricPrompt =
            instanceOfBiometricPrompt(context, fragmentActivity, completionHandler)
        biometricPrompt.authenticate(BiometricPromptView.getPrompt(context))

        return true
    }

    private fun instanceOfBiometricPrompt(
        context: Context,
        fragmentActivity: FragmentActivity,
        completionHandler: (VerificationResultEnum) -> Unit
    ): BiometricPrompt {

        // With the main executor, the completion handler runs on the UI thread.
        val executor = ContextCompat.getMainExecutor(context)
        val callBack = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                completionHandler(VerificationResultEnum.Error)
            }

            // This fires for an unrecognised biometric while the prompt stays open, so Fail may
            // arrive several times before Success or Error.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                completionHandler(VerificationResultEnum.Fail)
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                completionHandler(VerificationResultEnum.Success)
            }
        }

        return BiometricPrompt(fragmentActivity, executor, callBack)
    }
}
