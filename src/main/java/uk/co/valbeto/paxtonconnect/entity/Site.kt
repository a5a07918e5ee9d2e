/*
 * Holds a site's type, authority, ids, username, tokens, nickname and added and used times, all
 * mutable; Serializable so it can be stored as a Bundle extra.
 */
package uk.co.valbeto.paxtonconnect.entity

import java.io.Serializable
import uk.co.valbeto.domain.enumeration.SiteType

class Site(var type: SiteType,
           var authority: String,
           var id: String,
           var username: String,
           var userId: String = "",
           var accessToken: String,
           var bearerToken: String = "",
           var nickname: String = "",
           var dateAdded: Long = 0,
           var dateUsed: Long = 0) : Serializable
