/*
 * Names the three input fields: site URL, email and password.
 */
package uk.co.valbeto.paxtonconnect.enumeration

enum class InputFieldEnum {
    SiteUrl,
    Email,
    Password
}
