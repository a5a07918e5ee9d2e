/*
 * Decides from the typed site, email and password whether sign-in may start, then signs in through
 * the interactor for the site's type, saves the site, builds a launch URL and opens it in a web
 * view. One login state goes from NotAvailable to Ready in validateInput, from Ready to LoggingIn
 * in completeLogin, and back to Ready when a login callback returns. Both public login entries go
 * through completeLogin, which starts nothing unless the state is already Ready.
 */
package uk.co.valbeto.paxtonconnect.presenter

import android.content.Context
import android.net.Uri
import android.util.Log
import android.util.Patterns
import androidx.core.os.bundleOf
import java.util.Date
import uk.co.valbeto.domain.enumeration.SiteType
import uk.co.valbeto.domain.interactor.PortScanner
import uk.co.valbeto.domain.router.InternalNotificationManager
import uk.co.valbeto.paxtonconnect.entity.Site
import uk.co.valbeto.paxtonconnect.enumeration.InputFieldEnum
import uk.co.valbeto.paxtonconnect.enumeration.IntentKeyEnum
import uk.co.valbeto.paxtonconnect.enumeration.LoginStateEnum
import uk.co.valbeto.paxtonconnect.interactor.Net2LoginInteractor
import uk.co.valbeto.paxtonconnect.interactor.P10LoginInteractor
import uk.co.valbeto.paxtonconnect.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonconnect.router.AppRouter

/**
 * Tracks login readiness and runs sign-in for Valbeto10 and Net2 sites. Every state change is
 * pushed to updateState.
 */
class LoginPresenter(
    private val ctx: Context,
    val updateState: (LoginStateEnum) -> Unit
) {
    private val p10LoginInteractor = P10LoginInteractor(ctx)
    private val net2LoginInteractor = Net2LoginInteractor(ctx)
    /**
     * generateSigninUrl replaces each brace placeholder in turn; {websocket} and {locale} become
     * whole query parameters starting with & or become nothing.
     */
    private val p10BaseUrl = "https://{authority}/{id}/#/app?valbetoToken={accessToken}&userId={userId}{websocket}{locale}"

    private val tag = "SitePresenter"

    /**
     * Each assignment calls updateState before storing the value, so code run inside updateState
     * still reads the previous state from this property.
     */
    var currentLoginState = LoginStateEnum.NotAvailable
        set(value) {
            updateState(value)
            field = value
        }

    /**
     * Only moves between NotAvailable and Ready and leaves LoggingIn alone. Site types other than
     * Valbeto10 and Net2 are judged on the password alone.
     */
    fun validateInput(
        siteType: SiteType,
        site: String,
        email: String,
        passwordEmpty: Boolean
    ) {
        // Maps each field checked for this site type to whether it passed; unchecked fields never
        // enter the map, so they cannot block readiness.
        val fieldVals = mutableMapOf<InputFieldEnum, Boolean>()
        when(siteType) {
            SiteType.Valbeto10 -> {
                try {
                    val parsedUri = Uri.parse(site)
                    fieldVals[InputFieldEnum.SiteUrl] = run url@{
                        if (parsedUri.authority != "test.accessremote.example" &&
                            parsedUri.authority != "accessremote.example") return@url false

                        if (parsedUri.pathSegments.count() != 1) return@url false
                        val group = Regex("[A-Za-z0-9]{6}").find(parsedUri.pathSegments[0])
                        group != null
                    }
                } catch (e: Exception) {
                    fieldVals[InputFieldEnum.SiteUrl] = false
                }
            }
            SiteType.Net2 -> {
                // Passes if the text contains at least one letter or digit anywhere.
                fieldVals[InputFieldEnum.SiteUrl] =
                    Regex("[A-Za-z0-9]+").find(site) != null
            }
            else -> {  }
        }

        when(siteType) {
            SiteType.Valbeto10 -> {
                fieldVals[InputFieldEnum.Email] = Patterns.EMAIL_ADDRESS.toRegex().find(email) != null
            }
            SiteType.Net2 -> {
                fieldVals[InputFieldEnum.Email] = !email.isBlank()
            }
            else -> {  }
        }

        fieldVals[InputFieldEnum.Password] = !passwordEmpty

        val problems = fieldVals.filter { !it.value }
        if (problems.isEmpty()) {
            if (currentLoginState == LoginStateEnum.NotAvailable) {
                currentLoginState = LoginStateEnum.Ready
            }
        } else {
            if (currentLoginState == LoginStateEnum.Ready) {
                currentLoginState = LoginStateEnum.NotAvailable
            }
        }
    }

    fun createOrLoginToSite(
        type: SiteType,
        url: String,
        nickname: String,
        email: String,
        pass: String,
        loginClosure: (Boolean, Int) -> Unit
    ) {
        // Outside Ready the call returns without invoking loginClosure, and an empty url, email or
        // password only logs an error, so in those cases the caller gets no callback.
        when (currentLoginState) {
            LoginStateEnum.Ready -> {
                if (url.isNotEmpty() && email.isNotEmpty() && pass.isNotEmpty()) {
                    if (type == SiteType.Valbeto10) {
                        // For Valbeto10 the URL's authority and first path segment become the
                        // site's authority and id, the id being the part validateInput checked.
                        val parsedUri = Uri.parse(url)
                        val siteId = parsedUri.pathSegments[0]
                        val authority = parsedUri.authority
                        if (authority != null && siteId != null) {
                            // When the login reports back, LoggingIn goes back to Ready so the
                            // user can try again, and only then does loginClosure see the result.
                            completeLogin(
                                Site(
                                    type, authority, siteId, email, "",
                                    pass, "", nickname, Date().time, 0L
                                )
                            ) { success, errorCode ->
                                if (currentLoginState == LoginStateEnum.LoggingIn)
                                    currentLoginState = LoginStateEnum.Ready
                                loginClosure(success, errorCode)
                            }
                        }
                    } else {
                        completeLogin(
                            Site(
                                type, "cloudsite.example", url, email, "",
                                pass, "", nickname, Date().time, 0L
                            )
                        ) { success, errorCode ->
                            if (currentLoginState == LoginStateEnum.LoggingIn)
                                currentLoginState = LoginStateEnum.Ready
                            loginClosure(success, errorCode)
                        }
                    }
                } else Log.e(tag, "Invalid input data")
            }
            else -> return
        }
    }

    fun createOrLoginToSite(
        site: Site,
        loginClosure: (Boolean, Int) -> Unit
    ) {
        // This overload does no input or state check of its own; completeLogin refuses it unless
        // the state is Ready, and its callback sets Ready whatever the state is by then.
        completeLogin(site) { success, errorCode ->
            currentLoginState = LoginStateEnum.Ready
            loginClosure(success, errorCode)
        }
    }

    fun destroy() {
        InternalNotificationManager.unregisterNotificationListener(tag)
    }

    private fun completeLogin(
        site: Site,
        loginClosure: (Boolean, Int) -> Unit
    ) {
        when (currentLoginState) {
            LoginStateEnum.Ready -> {
                // Set before the interactor is called, so another call in the meantime finds
                // LoggingIn and is refused with (false, 0).
                currentLoginState = LoginStateEnum.LoggingIn
                if (site.type == SiteType.Valbeto10) {
                    p10LoginInteractor.login(site) { loggedInSite, errorCode ->
                        loggedInSite ?: return@login loginClosure(false, errorCode)
                        // The site as passed in is saved and bundled, while the launch URL is
                        // built from the site the interactor returned.
                        PreferencesInteractor.createOrUpdateSite(ctx, site)
                        val args = bundleOf(
                            IntentKeyEnum.LaunchUrl.key to generateSigninUrl(loggedInSite),
                            IntentKeyEnum.Site.key to site
                        )
                        AppRouter.openWebView(ctx, args)
                        loginClosure(true, errorCode)
                    }
                } else {
                    net2LoginInteractor.login(site) { loggedInSite, errorCode ->
                        loggedInSite ?: return@login loginClosure(false, errorCode)
                        PreferencesInteractor.createOrUpdateSite(ctx, site)
                        val args = bundleOf(
                            IntentKeyEnum.LaunchUrl.key to generateSigninUrl(loggedInSite),
                            IntentKeyEnum.Site.key to site
                        )
                        AppRouter.openWebView(ctx, args)
                        loginClosure(true, errorCode)
                    }
                }
            }
            else -> {
                loginClosure(false, 0)
            }
        }
    }

    private fun generateSigninUrl(site: Site): String {
        return if (site.type == SiteType.Valbeto10) {
            // String replace puts in the returned site's authority, id, token and user id exactly
            // as they are.
            var result = p10BaseUrl.replace("{authority}", site.authority)
                .replace("{id}", site.id)
                .replace("{accessToken}", site.bearerToken)
                .replace("{userId}", site.userId)

            // A last port of 0 counts as no port and leaves the parameter out; a port of 8080 adds
            // &wsPort=8080.
            val port = PortScanner.lastPort
            result = if (port != 0) {
                result.replace("{websocket}", "&wsPort=$port")
            } else result.replace("{websocket}", "")

            val locale = PreferencesInteractor.getP10Locale(ctx)
            // With no saved locale the URL still carries en-GB, so the locale parameter is always
            // present.
            result = if (locale.isNotEmpty())     {
                result.replace("{locale}", "&locale=$locale")
            } else result.replace("{locale}", "&locale=en-GB")

            result
        } else {
            val authority = "${site.id}.${site.authority}"
            val builder = Uri.Builder().scheme("https").authority(
                authority
            ).build()
            builder.toString()
        }
    }
}
