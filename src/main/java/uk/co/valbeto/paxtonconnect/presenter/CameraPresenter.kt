/*
 * Answers a WebView file-chooser request with a chooser that offers existing images plus taking a
 * new photo. captureImage creates an empty timestamped JPEG in the app's external pictures
 * directory and exposes it through a FileProvider URI as the camera output. It hands that File to
 * the caller before the chooser starts, and the outcome returns to the activity under the
 * ImageCapture request code.
 */
package uk.co.valbeto.paxtonconnect.presenter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.WebChromeClient
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uk.co.valbeto.paxtonconnect.R
import uk.co.valbeto.paxtonconnect.enumeration.IntentRequestCode

object CameraPresenter {
    private val tag = this.javaClass.simpleName

    /**
     * ctx must be an Activity, because it is cast to one to start the chooser.
     */
    fun captureImage(ctx: Context, params: WebChromeClient.FileChooserParams, photoFileGenerated: (File) -> Unit) {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // If no app handles image capture, nothing is created or launched, and the callback is
        // never called.
        takePictureIntent.resolveActivity(ctx.packageManager)?.also {
            val photoFile: File = this.retrieveOrCreatePhotoDirectory(ctx)

            val photoURI: Uri = FileProvider.getUriForFile(ctx, "uk.co.valbeto.ValbetoConnect.provider", photoFile)

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

            photoFileGenerated(photoFile)

            val contentSelectionIntent = params.createIntent()
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
            contentSelectionIntent.type = "image/*"

            val intentTitle = ctx.resources.getText(R.string.image_chooser_title)
            val chooserIntent = Intent.createChooser(contentSelectionIntent, intentTitle)
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(takePictureIntent))

            (ctx as Activity).startActivityForResult(chooserIntent, IntentRequestCode.ImageCapture.code)
        }
    }

    private fun retrieveOrCreatePhotoDirectory(ctx: Context): File {
        val storageDir: File? = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())

        // createTempFile inserts random characters between prefix and suffix, so two calls within
        // one second still get distinct files.
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg",storageDir)
    }
}
