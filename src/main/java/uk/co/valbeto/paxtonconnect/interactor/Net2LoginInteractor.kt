/*
 * Logs a user in to a site by posting a password grant form to the site's token endpoint with
 * Volley, then hands back the site with its bearer token set. login wraps authenticateUser.
 * authenticateUser builds and queues the request, then reports either the raw body with status 200
 * or an empty body with the error status. login reads access_token from that body. Results reach
 * the completion handler asynchronously, except that invalid input makes authenticateUser throw at
 * once, which login catches and reports as a null site with status 0.
 */
package uk.co.valbeto.paxtonconnect.interactor

import android.content.Context
import android.net.Uri
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.nio.charset.Charset
import java.util.HashMap
import org.json.JSONObject
import uk.co.valbeto.domain.enumeration.GrantType
import uk.co.valbeto.domain.exception.InvalidDataException
import uk.co.valbeto.paxtonconnect.contract.ILoginInteractor
import uk.co.valbeto.paxtonconnect.entity.Net2LoginRequest
import uk.co.valbeto.paxtonconnect.entity.Site

class Net2LoginInteractor(private val ctx: Context): ILoginInteractor {
    private val tag = "Net2LoginInteractor"
    private val accessTokenKey = "access_token"

    override fun login(site: Site, completionHandler: (site: Site?, statusCode: Int) -> Unit) {
        try {
            // An empty response means the request failed; statusCode is then the HTTP error
            // status, or 0 when no response came back.
            authenticateUser(site) { response: String, statusCode: Int ->
                if (response.isEmpty()) {
                    completionHandler(null, statusCode)
                } else {
                    val token: String
                    try {
                        // A body that is not JSON or has no access_token lands in the catch, which
                        // reports status 0 instead of the HTTP status.
                        token = JSONObject(response).getString(accessTokenKey)
                    } catch (e: Exception) {
                        Log.e(tag, "Could not extract token from response")
                        completionHandler(null, 0)
                        // This leaves only the lambda, so the site is left unchanged and the
                        // handler is called just once.
                        return@authenticateUser
                    }
                    // The site passed in is changed in place and returned to the caller.
                    site.bearerToken = token
                    completionHandler(site, statusCode)
                }
            }
        } catch (e: Exception) {
            // Only exceptions thrown before the request is queued, such as InvalidDataException,
            // reach here, because the Volley callbacks run later, outside this try.
            Log.e(tag, e.localizedMessage ?: "Could not extract error")
            completionHandler(null, 0)
        }
    }

    override fun authenticateUser(site: Site, loginHandler: (response: String, statusCode: Int) -> Unit) {
        // The site's accessToken is sent as the password field.
        val loginRequest = Net2LoginRequest(GrantType.Password, username = site.username, password = site.accessToken, scope = "offline_access")
        // A password login with any field empty encodes to an empty map. Then the request is not
        // sent and InvalidDataException is thrown.
        val loginData = loginRequest.urlEncode(refreshTokenUsed = false)
        if (loginData.isEmpty()) { throw InvalidDataException("Data that was supplied to Net2LoginInteractor was invalid") }

        // A new queue is made on every call, and its threads stop once its request is done.
        val queue = Volley.newRequestQueue(ctx)
        queue.start()
        // Stopping the queue after its single request ends its worker threads.
        queue.addRequestFinishedListener<String> { queue.stop() }
        // The site id becomes a subdomain of the site's authority, and the path is
        // /api/v1/Authorization/tokens over https.
        val authority = "${site.id}.${site.authority}"
        val loginUrl = Uri.Builder()
            .scheme("https")
            .authority(authority)
            .appendPath("api")
            .appendPath("v1")
            .appendPath("Authorization")
            .appendPath("tokens")
            .build().toString()

        val success = Response.Listener<String> { response ->
            // The response carries the access token, so it is not written to the log
            Log.d(tag, "Authentication response received")
            // Volley gives a success listener no status code, so 200 is passed.
            loginHandler(response, 200)
        }

        val failure = Response.ErrorListener { error ->
            val errorString = error.networkResponse?.data?.let { String(it, Charset.defaultCharset()) } ?: "Couldn't extract error"
            Log.d(tag, errorString)
            val statusCode = error.networkResponse?.statusCode ?: 0
            Log.e(tag, "Status Code: $statusCode")
            // The empty body is what tells login that the request failed.
            loginHandler("", statusCode)
        }

        val request = object: StringRequest(Request.Method.POST, loginUrl, success, failure) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = super.getHeaders()
                // The default header map is immutable when empty
                val mutableHeaders= if (headers.isEmpty()) HashMap<String, String>() else headers
                mutableHeaders["Accept"] = "application/json"
                return mutableHeaders
            }

            override fun getParams(): MutableMap<String, String> {
                // Volley form-encodes this map as the POST body.
                return loginData.toMutableMap()
            }
        }
        // The first attempt waits 15 s, and there is one retry whose timeout grows by 15 s × 1 to
        // 30 s.
        request.setRetryPolicy(DefaultRetryPolicy(15000, 1, 1f))
        queue.add(request)
    }
}
