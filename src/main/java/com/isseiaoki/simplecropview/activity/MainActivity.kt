/*
 * Both flows start with the system content picker launched in onCreate, and onActivityResult tells
 * the picker's reply from CoverActivity's by request code. The picked content is copied to a new
 * temp file in the cache. That file then goes to CoverActivity through a static field, or is
 * returned to the caller. A cover reply is decoded from its "path" extra into the full-screen
 * ImageView.
 */
package com.isseiaoki.simplecropview.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.isseiaoki.simplecropview.video.CoverActivity
import java.io.File

// The launcher: picks a video for CoverActivity and shows the cover it saves. With "isShow" = false it
// picks an image instead and hands back its file's "path".
class MainActivity : AppCompatActivity() {
    lateinit var ivCover: ImageView
    /**
     * Read from the intent on each use, and true for a plain launch.
     */
    val isVideo get() = intent.getBooleanExtra("isShow", true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ivCover = ImageView(this)
        setContentView(ivCover)
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType(if (isVideo) "video/*" else "image/*")
        startActivityForResult(pick, PICK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled cover reply matches neither branch, so this screen stays open.
        if (requestCode == COVER && resultCode == RESULT_OK) {
            ivCover.setImageBitmap(BitmapFactory.decodeFile(data!!.getStringExtra("path")))
        } else if (requestCode == PICK) {
            if (resultCode != RESULT_OK) return finish()
            // Both callers need a file path, so the picked content is copied into the cache.
            val file = File.createTempFile("picked", null, cacheDir)
            contentResolver.openInputStream(data!!.data!!)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            if (isVideo) {
                // Set before CoverActivity starts, because the path reaches it through this static
                // field and not through the intent.
                CoverActivity.videoPtah = file.path
                startActivityForResult(Intent(this, CoverActivity::class.java), COVER)
            } else {
                setResult(RESULT_OK, Intent().putExtra("path", file.path))
                finish()
            }
        }
    }

    companion object {
        const val PICK = 1
        const val COVER = 2
    }
}
