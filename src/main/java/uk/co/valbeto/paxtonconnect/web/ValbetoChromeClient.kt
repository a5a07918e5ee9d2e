/*
 * Hands web page file-chooser requests to a caller-supplied callback, and at construction records
 * whether any installed activity can handle an image-capture intent.
 */
package uk.co.valbeto.paxtonconnect.web

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class ValbetoChromeClient(
        val ctx: Context,
        val fileChooserCallback: (ValueCallback<Array<Uri>>, FileChooserParams) -> Unit
) : WebChromeClient() {

    private var cameraAppAvailable = false

    init {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val activities = ctx.packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
        )
        // An empty query result means no camera app matched, so the flag stays false.
        cameraAppAvailable = !activities.isEmpty()
    }

    override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
    ): Boolean {
        // Returning true tells the WebView that the callback will later receive the chosen Uris.
        // If either argument is null, returning false leaves the request to the WebView's default
        // handling.
        return if (filePathCallback != null && fileChooserParams != null) {
            fileChooserCallback(filePathCallback, fileChooserParams)
            true
        } else {
            false
        }
    }
}
