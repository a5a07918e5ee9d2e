/*
 * Declares the login contract; both operations report their outcome through callbacks, not return
 * values.
 */
package uk.co.valbeto.paxtonconnect.contract

import uk.co.valbeto.paxtonconnect.entity.Site

interface ILoginInteractor {
    fun login(site: Site, completionHandler: (site: Site?, statusCode: Int) -> Unit)
    fun authenticateUser(site: Site, loginHandler: (message: String, responseCode: Int) -> Unit)
}
