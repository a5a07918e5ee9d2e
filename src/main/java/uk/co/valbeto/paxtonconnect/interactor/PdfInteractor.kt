/*
 * Takes the text after "base64," in a data URI string, decodes it from Base64 and writes it to a
 * private app file of the given name, replacing it. Returns the file's absolute path.
 */
package uk.co.valbeto.paxtonconnect.interactor

import android.content.Context
import android.util.Base64

object PdfInteractor {

    fun generatePdfFromBase64(ctx: Context, blob: String, filename: String): String {
        val encoded = blob.split("base64,")[1]
        val dataBytes = encoded.toByteArray()
        ctx.openFileOutput(filename, Context.MODE_PRIVATE).use { stream ->
            stream.write(Base64.decode(dataBytes, Base64.NO_WRAP))
            stream.flush()
        }
        return "${ctx.filesDir.absolutePath}/${filename}"
    }
}
