package com.jalvetec.free.mp3.downloader.utils

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.URL

object ImageUtils {

    // Downloads the image off the main thread and shows it in the view
    fun loadImg(imageView: ImageView?, url: String?) {
        Thread {
            try {
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                imageView?.post { imageView.setImageBitmap(bitmap) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }
}
