/*
 * Lists the commands a communication message can carry; Gson's SerializedName maps each constant
 * to its JSON string, so renaming a constant leaves the serialized form unchanged.
 */
package uk.co.valbeto.paxtonconnect.enumeration

import com.google.gson.annotations.SerializedName

enum class CommunicationMethodEnum {
    @SerializedName("invalid")
    Invalid,

    @SerializedName("logout")
    Logout,

    @SerializedName("authTokenDetails")
    AuthTokenDetails,

    @SerializedName("createPdf")
    CreatePdf,

    @SerializedName("playVideo")
    PlayVideo,
    @SerializedName("openHelpPage")
    OpenHelp,
    @SerializedName("updateP10Locale")
    UpdateP10Locale,
    @SerializedName("backButtonNavigation")
    BackButtonNavigation
}
