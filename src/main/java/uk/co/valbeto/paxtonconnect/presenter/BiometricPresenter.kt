package uk.co.valbeto.paxtonconnect.presenter

import android.content.Context
import androidx.fragment.app.FragmentActivity
import java.util.Timer
import kotlin.concurrent.schedule
import uk.co.valbeto.paxtonconnect.enumeration.VerificationResultEnum
import uk.co.valbeto.paxtonconnect.interactor.BiometricInteractor

object BiometricPresenter {
    private val tag = this.javaClass.simpleName

    private const val authenticationResetDelay = 600000L
    private val biometricInteractor = BiometricInteractor()

    private var isVerified = false
    private var resetVerificationTimer: Timer? = null

    /**
     * This is a getter for whether user verification via biometrics has been successfully completed.  It
     * does not perform the verification.
     *
     * @returns true if verified, otherwise false
     */
    fun hasVerified() = isVerified

    /**
     * This method performs user verification via biometrics.  It then stores whether the user
     * has succeeded to verify, which can be retrieved using [hasVerified].
     *
     * @param ctx Context provided to present the verification dialog.
     * @param verificationCompleted Closure will be invoked when verification has completed upon which
     * the consumer can act on the result.
     *
     * @see [hasVerified]
     */
    fun verifyUser(ctx: Context, verificationCompleted: (VerificationResultEnum) -> Unit) {
        this.biometricInteractor.verifyUserWithBiometrics(ctx, ctx as FragmentActivity) { result ->
            when (result) {
                VerificationResultEnum.Success -> {
                    isVerified = true
                    // An earlier verification's timer and its thread end here, so only the newest runs.
                    this.resetVerificationTimer?.cancel()
                    this.resetVerificationTimer = Timer("RemoveVerificationTimeout", false).apply { schedule(
                        authenticationResetDelay
                    ) {
                        removeVerification()
                    } }
                }
                VerificationResultEnum.Fail, VerificationResultEnum.Error -> {
                    isVerified = false
                }
                else -> {}
            }

            verificationCompleted(result)
        }
    }

    /**
     * Clears the current verification via biometrics if it exists and cancels the existing timer.
     */
    fun removeVerification() {
        this.isVerified = false
        this.resetVerificationTimer?.cancel()
        this.resetVerificationTimer = null
    }

    /**
     * Returns whether user verification is enabled by checking if biometrics are available on the
     * system.
     *
     * @returns true if system has biometrics available, otherwise false.
     */
    fun canAuthenticate(ctx: Context): Boolean {
        return this.biometricInteractor.canAuthenticate(ctx)
    }
}
