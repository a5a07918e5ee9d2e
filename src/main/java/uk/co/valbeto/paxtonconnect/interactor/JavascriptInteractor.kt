/*
 * Bridge object whose annotated methods page script can call from inside the web view. It hands
 * the page a string supplied at construction, closes the hosting activity, and opens PDFs or video
 * URLs outside the page. PDF output goes to app private storage and is shown through
 * AppRouter.displayPdf.
 */
package uk.co.valbeto.paxtonconnect.interactor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.Locale
import uk.co.valbeto.paxtonconnect.router.AppRouter
import uk.co.valbeto.paxtonconnect.view.WebViewActivity

class JavascriptInteractor(private val injectableString: String, private val ctx: Context) {

    private val tag = "JavascriptInteractor"
    private val reportFilename = "Report.pdf"
    private val helpPageFilename = "Help.pdf"

    @JavascriptInterface
    fun logout() {
        // Does nothing unless the context is a WebViewActivity.
        val webViewActivity = ctx as? WebViewActivity
        webViewActivity?.finish()
    }

    @JavascriptInterface
    fun getAuthTokenDetails() : String {
        return injectableString
    }

    @JavascriptInterface
    fun createPdf(blob: String) {
        // On any decode or write failure the error is logged and nothing is displayed.
        val pdfPath = try {
            PdfInteractor.generatePdfFromBase64(ctx, blob, reportFilename)
        } catch (exception: Exception) {
            Log.e(tag, exception.localizedMessage ?: "Couldn't extract localized message")
            return
        }
        AppRouter.displayPdf(ctx, pdfPath)
    }

    @JavascriptInterface
    fun playLiveVideo(url: String) {
        val lc = url.toLowerCase(Locale.ROOT)

        // Only URLs starting with http are launched and other schemes are ignored; a launch
        // failure, such as no handler activity, is caught and logged.
        if (lc.startsWith("http") || lc.startsWith("https")) {
            try {
                val videoUri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, videoUri)
                val headers = Bundle()
                intent.putExtra("com.android.browser.headers", headers)
                ctx.startActivity(intent)
            } catch (exception: Exception) {
                Log.e(tag, exception.localizedMessage ?: "Couldn't extract localized message")
            }
        }
    }

     @JavascriptInterface
     fun openHelpPage(url: String) {
         // Download the help page into app storage, then display it
         val filepath = "${ctx.filesDir.absolutePath}/$helpPageFilename"
         // Each call overwrites the same Help.pdf. If fetching or writing fails, the method
         // returns before display, so an older copy is not shown.
         try {
             URL(url).openStream().use { input ->
                 FileOutputStream(File(filepath)).use { output ->
                     input.copyTo(output)
                 }
             }
         } catch (exception: Exception) {
             Log.e(tag, exception.localizedMessage ?: "Couldn't extract localized message")
             return
         }

         AppRouter.displayPdf(ctx, filepath)
     }
}
