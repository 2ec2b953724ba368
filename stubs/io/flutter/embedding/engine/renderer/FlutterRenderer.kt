// Stand-in for the Flutter embedding's FlutterRenderer (a renderer is not rebuilt here): the
// frame it gives is a plain white bitmap the size of the screen.
package io.flutter.embedding.engine.renderer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color

class FlutterRenderer(private val context: Context) {
    fun getBitmap(): Bitmap {
        val metrics = context.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        return bitmap
    }
}
