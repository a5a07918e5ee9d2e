/*
 * Three verification outcomes, separating a failed check from an error.
 */
package uk.co.valbeto.paxtonconnect.enumeration

enum class VerificationResultEnum {
    Success,
    Fail,
    Error
}
