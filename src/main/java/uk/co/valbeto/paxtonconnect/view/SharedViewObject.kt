/*
 * Shows the app background drawable in a given ImageView; nothing changes if the drawable cannot
 * be resolved.
 */
package uk.co.valbeto.paxtonconnect.view

import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import androidx.core.content.ContextCompat
import uk.co.valbeto.paxtonconnect.R

object SharedViewObject {
    fun applyBackgroundImage(ctx: Context, imageView: ImageView) {
        // Apply the shared background image with a grey tint
        ContextCompat.getDrawable(ctx, R.drawable.background)?.let {
            imageView.setImageDrawable(it)
            // Alpha 100 of 255 gives a partial grey tint.
            imageView.setColorFilter(Color.argb(100, 150, 150, 150))
        }
    }
}
