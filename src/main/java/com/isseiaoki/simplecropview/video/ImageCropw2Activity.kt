/*
 * Gets its input through companion state: openMain passes only the target width and height as
 * extras, so mBitmap and the listener must be set before the screen runs. Without mBitmap the
 * screen finishes at once. The crop is made once in onCreate, and confirming hands that same
 * bitmap to the listener, which stays set after the screen closes.
 */
package com.isseiaoki.simplecropview.video

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.isseiaoki.simplecropview.R

// Shows the largest centred part of mBitmap in the video's width:height and hands it to the listener on confirm.
class ImageCropw2Activity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = mBitmap ?: return finish()
        val ratioWidth = intent.getIntExtra("width", 0).toLong()
        val ratioHeight = intent.getIntExtra("height", 0).toLong()
        var width = source.width
        var height = source.height
        // Comparing cross-products in Long decides which side to shorten. A 1000x1000 source at
        // 1920:1080 fails this test, so height becomes 1000*1080/1920 = 562, cut from y
        // (1000-562)/2 = 219.
        if (width * ratioHeight > height * ratioWidth) {
            width = (height * ratioWidth / ratioHeight).toInt()
        } else {
            height = (width * ratioHeight / ratioWidth).toInt()
        }
        val cropped = Bitmap.createBitmap(source, (source.width - width) / 2, (source.height - height) / 2, width, height)
        setContentView(R.layout.activity_crop)
        findViewById<ImageView>(R.id.iv_crop).setImageBitmap(cropped)
        findViewById<View>(R.id.tv_ok).setOnClickListener {
            listener?.invoke(cropped)
            finish()
        }
    }

    companion object {
        var mBitmap: Bitmap? = null
        private var listener: ((Bitmap) -> Unit)? = null

        fun openMain(context: Context, width: Int, height: Int) {
            context.startActivity(Intent(context, ImageCropw2Activity::class.java).putExtra("width", width).putExtra("height", height))
        }

        fun setListener(listener: (Bitmap) -> Unit) {
            this.listener = listener
        }
    }
}
