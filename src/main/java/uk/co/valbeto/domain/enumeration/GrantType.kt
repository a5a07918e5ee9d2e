package uk.co.valbeto.domain.enumeration

/**
 * OAuth grant types, sent as grant_type under their value strings.
 */
enum class GrantType(val value: String) {

    Password("password")

}
