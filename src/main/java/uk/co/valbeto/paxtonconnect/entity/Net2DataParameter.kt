/*
 * Holds a platform name and access token and returns them as a map keyed by field name.
 */
package uk.co.valbeto.paxtonconnect.entity

class Net2DataParameter(val mobilePlatform: String, val accessToken: String) {
    fun retrieveData(): Map<String, String> = hashMapOf(
            "mobilePlatform" to mobilePlatform,
            "accessToken" to accessToken
    )
}
