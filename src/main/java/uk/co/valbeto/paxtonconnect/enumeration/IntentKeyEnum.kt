/*
 * Maps each constant to the string key used for Intent or Bundle extras.
 */
package uk.co.valbeto.paxtonconnect.enumeration

enum class IntentKeyEnum(val key: String) {
    LaunchUrl("launchUrl"),
    Site("site"),
    ResponseCode("responseCode"),
    SiteType("siteType"),
    SwitchChecked("switchChecked")
}
