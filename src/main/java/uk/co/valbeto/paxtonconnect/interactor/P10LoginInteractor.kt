/*
 * Sends the username and password hash as one form POST and copies the returned accessToken and
 * userId into the Site. authenticateUser builds the URL, sends the request on its own Volley queue
 * and hands back the raw body with a status. login parses that body and calls its handler with the
 * updated site, or with null on an empty body, a body it cannot parse, or an exception.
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
import org.json.JSONObject
import uk.co.valbeto.paxtonconnect.contract.ILoginInteractor
import uk.co.valbeto.paxtonconnect.entity.Site

/**
 * Exchanges a Valbeto10 site's username and password hash for a bearer token and the user's id,
 * at the site's own address: https://{authority}/{id}/api/v1/authenticate.
 */
class P10LoginInteractor(private val ctx: Context): ILoginInteractor {
    private val tag = "P10LoginInteractor"
    private val accessTokenKey = "accessToken"
    private val userIdKey = "userId"

    /**
     * The handler gets the site with its bearer token and user id set, or null with the HTTP
     * status (0 when there was none).
     */
    override fun login(site: Site, completionHandler: (site: Site?, statusCode: Int) -> Unit) {
        try {
            // The body is empty on the failure path below, and also when a 200 reply has no body;
            // either way the handler gets null with that status.
            authenticateUser(site) { response: String, statusCode: Int ->
                if (response.isEmpty()) {
                    completionHandler(null, statusCode)
                    return@authenticateUser
                }
                try {
                    val json = JSONObject(response)
                    // getString throws when a key is missing, so that case lands in the catch with
                    // status 0; the site may already hold the new bearer token when only userId is
                    // missing.
                    site.bearerToken = json.getString(accessTokenKey)
                    site.userId = json.getString(userIdKey)
                } catch (e: Exception) {
                    Log.e(tag, "Could not extract token from response")
                    completionHandler(null, 0)
                    return@authenticateUser
                }
                completionHandler(site, statusCode)
            }
        } catch (e: Exception) {
            Log.e(tag, e.localizedMessage ?: "Could not extract error")
            completionHandler(null, 0)
        }
    }

    override fun authenticateUser(site: Site, loginHandler: (response: String, statusCode: Int) -> Unit) {
        // accessToken holds the SHA-1 of the password that SiteLoginActivity took.
        val loginData = mutableMapOf("username" to site.username, "password" to site.accessToken)

        val loginUrl = Uri.Builder()
            .scheme("https")
            .authority(site.authority)
            .appendPath(site.id)
            .appendPath("api")
            .appendPath("v1")
            .appendPath("authenticate")
            .build().toString()

        val success = Response.Listener<String> { response -> loginHandler(response, 200) }
        // networkResponse is null for timeouts and connection errors, which gives status 0.
        val failure = Response.ErrorListener { error ->
            val statusCode = error.networkResponse?.statusCode ?: 0
            Log.e(tag, "Status Code: $statusCode")
            loginHandler("", statusCode)
        }

        val request = object: StringRequest(Request.Method.POST, loginUrl, success, failure) {
            override fun getParams(): MutableMap<String, String> = loginData
        }
        // 15 s for the first attempt and one retry; Volley grows the timeout by timeout ×
        // multiplier, so the retry waits 30 s.
        request.setRetryPolicy(DefaultRetryPolicy(15000, 1, 1f))
        // Each call makes its own queue and stops it once this request finishes, whether it
        // succeeded or failed.
        Volley.newRequestQueue(ctx).apply { addRequestFinishedListener<String> { stop() } }.add(request)
    }
}
