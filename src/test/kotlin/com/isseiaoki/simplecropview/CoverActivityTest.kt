/*
 * Drives CoverActivity under Robolectric against a fake video built with
 * ShadowMediaMetadataRetriever. Its frames are coloured by their own time, so a test can tell
 * which frame is shown. Each test calls open first, which resets CoverActivity's static state and
 * builds the screen. waitFor then pumps the main looper until work from background threads has
 * landed. The tests cover rotated metadata, frame sampling, choosing and saving a cover, failed
 * saves, tabs, cropping a photo into the cover, and cleanup on destroy.
 */
package com.isseiaoki.simplecropview

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever.*
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.isseiaoki.simplecropview.activity.MainActivity
import com.isseiaoki.simplecropview.video.CoverActivity
import com.isseiaoki.simplecropview.video.ImageCropw2Activity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch

/**
 * Polls up to 200 times, 10 ms apart (about 2 s), and idles the paused main looper each time so
 * posted results run. The test fails if check never holds.
 */
fun waitFor(check: () -> Boolean) {
    for (i in 1..200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/**
 * Writes a blank ARGB PNG of the given size, used as a picked photo or a saved cover.
 */
fun png(file: File, width: Int, height: Int) =
    file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

/**
 * Null when the view has no drawable.
 */
val ImageView.bitmap get() = (drawable as BitmapDrawable?)?.bitmap

@RunWith(RobolectricTestRunner::class)
class CoverActivityTest {
    lateinit var controller: ActivityController<CoverActivity>

    // A made-up video: its metadata, and a 90x60 frame every frameStep ms whose colour tells its time.
    fun open(duration: Long, frameStep: Long = 0, rotation: Int = 0, width: Int = 90): CoverActivity {
        val source = DataSource.toDataSource("/video")
        addMetadata(source, METADATA_KEY_DURATION, "$duration")
        addMetadata(source, METADATA_KEY_VIDEO_WIDTH, "$width")
        // Height is width*9/16 in integer maths, so the default 90 gives 50, 160 gives 90 and 1920
        // gives 1080.
        addMetadata(source, METADATA_KEY_VIDEO_HEIGHT, "${width * 9 / 16}")
        addMetadata(source, METADATA_KEY_VIDEO_ROTATION, "$rotation")
        // Times here are in ms, but addFrame takes microseconds, hence the *1000. A frameStep of 0
        // adds no frames at all.
        if (frameStep > 0) for (time in 0 until duration step frameStep) {
            // The low bits of the colour hold the time and the alpha is forced opaque, so the
            // frame at 0 reads as -0x1000000.
            addFrame(source, time * 1000, Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(time.toInt() or -0x1000000) })
        }
        // Both fields are static and outlive a test, so they are reset before every build.
        CoverActivity.showBit = null
        CoverActivity.videoPtah = "/video"
        controller = Robolectric.buildActivity(CoverActivity::class.java).setup()
        return controller.get()
    }

    @Test
    fun opensVideoAndShowsFirstFrame() {
        val activity = open(1000, 500, rotation = 90, width = 160)
        assertEquals(90, activity.videoWidth)
        // With rotation 90 the test expects the sides swapped: metadata of 160x90 reads back as 90
        // wide and 160 high.
        assertEquals(160, activity.videoHeight)
        assertEquals(1000, activity.duration)
        waitFor { activity.ivShow.bitmap?.getPixel(0, 0) == -0x1000000 }
    }

    @Test
    fun listsFramesOfShortAndLongVideos() {
        val short = open(3000, 250)
        // A 3000 ms video is expected to sample every 500 ms even though frames exist every 250
        // ms. That gives 6 thumbnails, each scaled to a third of the frame (30x20).
        waitFor { short.listBit.size == 6 }
        assertEquals((0L until 3000 step 500).toList(), short.listBit.map { it.time })
        assertTrue(short.listBit.all { it.bitmap.width == 30 && it.bitmap.height == 20 })
        val long = open(30000, 300)
        // A 30000 ms video is expected to give 50 thumbnails 600 ms apart, so the step grows with
        // length.
        waitFor { long.listBit.size == 50 }
        assertEquals((0L until 30000 step 600).toList(), long.listBit.map { it.time })
    }

    @Test
    fun tappedFrameBecomesCover() {
        val activity = open(3000, 500)
        waitFor { activity.listBit.size == 6 }
        // Advancing the paused looper's clock runs delayed tasks, so the list is laid out before
        // the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.recyclerview.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val chosen = activity.listBit[1].bitmap
        // The same bitmap object is expected in the static cover and in both previews, with no
        // copies.
        assertSame(chosen, CoverActivity.showBit)
        assertSame(chosen, activity.ivShow.bitmap)
        assertSame(chosen, activity.iv_show1.bitmap)
    }

    @Test
    fun savesCover() {
        val activity = open(1000, 500)
        waitFor { activity.ivShow.bitmap != null }
        activity.tv_next.performClick()
        waitFor { activity.isFinishing }
        assertEquals(RESULT_OK, shadowOf(activity).resultCode)
        // The saved file is expected to decode to pixels identical to showBit.
        assertTrue(BitmapFactory.decodeFile(shadowOf(activity).resultIntent.getStringExtra("path")).sameAs(CoverActivity.showBit))
    }

    @Test
    fun saveWithoutCoverOrFailingSaveToasts() {
        val activity = open(1000)
        // With no frames there is no cover, and this first save is expected to fail synchronously.
        activity.tv_next.performClick()
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast())
        // A recycled cover can't be written. The button is expected to be disabled during the
        // attempt and clickable again after the retry toast.
        CoverActivity.showBit = Bitmap.createBitmap(9, 6, Bitmap.Config.ARGB_8888).apply { recycle() }
        activity.tv_next.performClick()
        assertFalse(activity.tv_next.isClickable)
        waitFor { ShadowToast.getTextOfLatestToast() == "保存失败,请重试" }
        assertTrue(activity.tv_next.isClickable && !activity.isFinishing)
    }

    @Test
    fun tabsSwitchPanels() {
        val activity = open(1000)
        activity.tv_photo.performClick()
        assertEquals(View.VISIBLE, activity.ll_photo.visibility)
        assertEquals(View.GONE, activity.ll_video.visibility)
        assertTrue(activity.tv_photo.isSelected && !activity.tv_video.isSelected)
        activity.tv_video.performClick()
        assertEquals(View.GONE, activity.ll_photo.visibility)
        assertEquals(View.VISIBLE, activity.ll_video.visibility)
    }

    @Test
    fun photoCroppedToVideoShapeBecomesCover() {
        // A width of 1920 makes the video 1920x1080, so the 1000x1000 photo below should crop to
        // 1000x562.
        val activity = open(1000, width = 1920)
        activity.ll_open.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity::class.java.name, pick.intent.component!!.className)
        // Request code 222 with isShow false makes MainActivity act as an image picker that
        // returns a path.
        assertEquals(222, pick.requestCode)
        assertFalse(pick.intent.getBooleanExtra("isShow", true))
        val photo = File(activity.cacheDir, "photo.png")
        png(photo, 1000, 1000)
        shadowOf(activity).receiveResult(pick.intent, RESULT_OK, Intent().putExtra("path", photo.path))
        // The crop screen is started without a result, so it is built from the recorded intent.
        // Its confirm reaches the cover screen only through ImageCropw2Activity's listener.
        val crop = Robolectric.buildActivity(ImageCropw2Activity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        crop.findViewById<View>(R.id.tv_ok).performClick()
        assertTrue(crop.isFinishing)
        assertEquals(1000, activity.ivShow.bitmap!!.width)
        assertEquals(562, activity.ivShow.bitmap!!.height)
        assertSame(activity.ivShow.bitmap, activity.iv_show1.bitmap)
    }

    @Test
    fun backClosesAndDestroyRecyclesFrames() {
        val activity = open(1000, 500)
        // Frames at 0 and 500 ms.
        waitFor { activity.listBit.size == 2 }
        val frame = activity.listBit[0].bitmap
        activity.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(activity.isFinishing)
        // Destroyed mid-extraction: release waits for it.
        val extracting = CountDownLatch(1)
        var extracted = false
        var releasedAfter = false
        // The replacement's getFrameAtTime opens the latch and then sleeps 300 ms, so destroy
        // lands while an extraction is still running.
        activity.metadataRetriever = object : android.media.MediaMetadataRetriever() {
            override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
                extracting.countDown()
                Thread.sleep(300)
                extracted = true
                return null
            }
            // Records whether extraction had already finished when release was called.
            override fun release() { releasedAfter = extracted }
        }
        // getImage runs on a second thread, and await holds the test until extraction has begun.
        Thread { activity.getImage() }.start()
        extracting.await()
        controller.destroy()
        // So destroy must recycle the listed frames and must call release only after the running
        // getFrameAtTime returns.
        assertTrue(frame.isRecycled && releasedAfter)
    }
}
