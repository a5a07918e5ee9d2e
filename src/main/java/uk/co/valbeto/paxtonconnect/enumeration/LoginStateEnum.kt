/*
 * Three login states: not available, ready, and logging in.
 */
package uk.co.valbeto.paxtonconnect.enumeration

enum class LoginStateEnum {
    NotAvailable,
    Ready,
    LoggingIn
}
