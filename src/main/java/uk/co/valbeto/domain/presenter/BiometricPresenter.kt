/*
 * Reports a verification flag that starts true and is never changed inside this object.
 */
package uk.co.valbeto.domain.presenter

object BiometricPresenter {

    private var _isVerified: Boolean = true

    fun hasVerified() = _isVerified

}
