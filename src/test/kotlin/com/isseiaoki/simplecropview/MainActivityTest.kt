/*
 * Tests MainActivity's two picker flows under Robolectric by answering the requests it records.
 * The pick helper checks the picker intent's action and MIME type, registers bytes under a fake
 * content Uri and returns that Uri as the pick. The tests then check that those bytes were copied
 * into a file. That file must either reach CoverActivity through its static path or come back as
 * the "path" result.
 */
package com.isseiaoki.simplecropview

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import com.isseiaoki.simplecropview.activity.MainActivity
import com.isseiaoki.simplecropview.video.CoverActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // Answers the picker, which must ask for `type`, with content holding `bytes`.
    fun pick(activity: Activity, type: String, bytes: ByteArray) {
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals(type, picker.type)
        val content = Uri.parse("content://picked/1")
        // MainActivity's openInputStream on this Uri reads these bytes.
        shadowOf(activity.contentResolver).registerInputStream(content, bytes.inputStream())
        shadowOf(activity).receiveResult(picker, RESULT_OK, Intent().setData(content))
    }

    @Test
    fun launcherPicksVideoOpensCoverScreenAndShowsCover() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pick(activity, "video/*", byteArrayOf(1, 2, 3))
        // videoPtah is static, so the copied file is read back through it.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(CoverActivity.videoPtah).readBytes())
        val cover = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CoverActivity::class.java.name, cover.component!!.className)
        val saved = File(activity.filesDir, "cover.png")
        // A 16x9 PNG serves as the saved cover, and its width on ivCover shows the reply was
        // decoded.
        png(saved, 16, 9)
        shadowOf(activity).receiveResult(cover, RESULT_OK, Intent().putExtra("path", saved.path))
        assertEquals(16, activity.ivCover.bitmap!!.width)
    }

    @Test
    fun photoPickerReturnsPathOrFinishesWhenCancelled() {
        val photo = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("isShow", false)).setup().get()
        pick(photo, "image/*", byteArrayOf(4, 5))
        assertEquals(RESULT_OK, shadowOf(photo).resultCode)
        assertArrayEquals(byteArrayOf(4, 5), File(shadowOf(photo).resultIntent.getStringExtra("path")!!).readBytes())
        val cancelled = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // RESULT_CANCELED with null data takes the early finish before any !! touches data.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(photo.isFinishing && cancelled.isFinishing)
    }
}
