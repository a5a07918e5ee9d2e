package uk.co.valbeto.paxtonconnect.entity

import uk.co.valbeto.domain.enumeration.GrantType

class Net2LoginRequest(
        val grantType: GrantType? = null,
        private val clientId: String = "YOUR_CLIENT_ID",
        val password: String = "",
        val scope: String = "",
        val username: String = "",
        private val refreshToken: String = "") {


    /**
     * Transforms the request into a urlEncoded format
     * @param refreshTokenUsed Boolean which indicates if the request should use the refresh token or user account details
     */
    fun urlEncode(refreshTokenUsed: Boolean): Map<String, String> =

            if (refreshTokenUsed) {
                // A refresh-token request needs a non-empty refresh token and a grant type. If
                // either is missing, the result is an empty map rather than a partial one.
                if (refreshToken.isNotEmpty() && grantType != null)
                    mapOf("refresh_token" to refreshToken, "grant_type" to grantType.value, "client_id" to clientId)
                else
                    emptyMap()
            } else {
                // A password login needs a username, password, grant type and scope. If any of
                // them is empty or null, the result is an empty map.
                if (username.isNotEmpty() && password.isNotEmpty() && grantType != null && scope.isNotEmpty())
                    mapOf("username" to username, "password" to password, "grant_type" to grantType.value, "scope" to scope, "client_id" to clientId)
                else
                    emptyMap()
            }

}
