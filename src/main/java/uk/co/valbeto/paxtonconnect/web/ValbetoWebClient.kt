/*
 * Injects scriptSource into pages, sends tel: links to phoneCallback and loads every other link in
 * the same WebView, while also acting as the ValueCallback that logs script results. Injection
 * repeats on every http resource load until a Net2 site finishes a page after at least one
 * resource has loaded.
 */
package uk.co.valbeto.paxtonconnect.web

import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import uk.co.valbeto.domain.enumeration.SiteType
import uk.co.valbeto.paxtonconnect.entity.Site

class ValbetoWebClient(
        private val scriptSource: String,
        private val site: Site,
        private val phoneCallback: (WebResourceRequest) -> Unit
) : WebViewClient(), ValueCallback<String> {

    private var scriptInjectionExecuted = false
    private var resourceWasLoaded = false

    private val tag = "ValbetoWebClient"

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)

        // Only non-http schemes return early, so a null url still triggers injection.
        if (url != null && !url.startsWith("http")) {
            return
        }

        if (!scriptInjectionExecuted) {
            view?.evaluateJavascript(scriptSource, this)
        }

        resourceWasLoaded = true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request == null || view == null) {
            return false
        }

        if (request.url.toString().startsWith("tel:")) {
            phoneCallback(request)
            return true
        } else
            view.loadUrl(request.url.toString())

        // Both branches return true, so the WebView never loads the URL itself. A null view or
        // request returns false and leaves loading to the WebView.
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        if (resourceWasLoaded && site.type == SiteType.Net2) {
            scriptInjectionExecuted = true
        }
    }

    override fun onReceiveValue(value: String?) {
        if (value != null) {
            Log.d(tag, value)
        }
    }
}
