package ru.alvonex.launcher.util

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView

/**
 * Картинки из assets/ для экранов лаунчера.
 */
object GromAssets {
    fun setImage(context: Context, imageView: ImageView, assetName: String) {
        runCatching {
            context.assets.open(assetName).use { imageView.setImageBitmap(BitmapFactory.decodeStream(it)) }
        }
    }
}
