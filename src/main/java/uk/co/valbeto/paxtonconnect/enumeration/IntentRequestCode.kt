/*
 * Assigns each intent request a distinct integer code: image capture 5, ring user 6.
 */
package uk.co.valbeto.paxtonconnect.enumeration

enum class IntentRequestCode(val code: Int) {
    ImageCapture(5),
    RingUser(6)
}
