/*
 * Names the directions of a message, which Gson reads and writes as lowercase strings.
 */
package uk.co.valbeto.domain.enumeration

import com.google.gson.annotations.SerializedName

enum class MessageDirectionEnum {

    @SerializedName("invalid")
    Invalid,

    @SerializedName("request")
    Request,

    @SerializedName("response")
    Response

}
