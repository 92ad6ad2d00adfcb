/*
 * Lets the user pick a cover image for the video whose path is put in the companion's videoPtah
 * before launch. onCreate reads the video's size, rotation and length, then a worker thread runs
 * getImage to fill listBit with downscaled frames for a horizontal pager. The frame paged to the
 * centre becomes the shared showBit, which both preview images show. The photo tab instead opens
 * MainActivity for an image, which ImageCropw2Activity crops using the video's dimensions. "Next"
 * writes showBit to a file and returns its path as the "path" extra. Frame extraction and the
 * retriever's release all lock on the activity.
 */
package com.isseiaoki.simplecropview.video

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.isseiaoki.simplecropview.R
import com.isseiaoki.simplecropview.activity.MainActivity
import com.isseiaoki.simplecropview.dialog.DownloadDialog
import com.isseiaoki.simplecropview.util.ToastUtilc
import com.isseiaoki.simplecropview.video.util.CodeUtils
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager

import java.util.ArrayList

class CoverActivity : AppCompatActivity() {
    var dialog: DownloadDialog? = null
    lateinit var recyclerview: RecyclerViewPager
    lateinit var ivShow: ImageView
    lateinit var iv_show1: ImageView
    lateinit var tv_next: TextView
    lateinit var ll_video:LinearLayout
    lateinit var ll_photo:LinearLayout
    lateinit var ll_open:LinearLayout
    lateinit var tv_video: TextView
    lateinit var tv_photo: TextView
    var metadataRetriever: MediaMetadataRetriever? = null
    /**
     * Pairs a frame, already scaled to a third of its size, with its position in the video in
     * milliseconds.
     */
    data class BitData(var bitmap: Bitmap,var time: Long) {

    }

    /**
     * Frames in time order; items are added only on the UI thread, inside runOnUiThread in
     * getImage.
     */
    var listBit: ArrayList<BitData> = ArrayList()
    /**
     * Step in ms between sampled frames; stays 500 unless onCreate finds the video longer than 20
     * seconds.
     */
    var jTime: Long= 500
    /**
     * Time in ms of the next frame to sample; only getImage advances it.
     */
    var fTime: Long= 0
    var duration: Long = 0

    /**
     * Displayed size after rotation is applied; this is what the crop screen receives.
     */
    var videoWidth = 0;
    var videoHeight = 0;
    var imgUrl: String= ""



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cover)
        recyclerview=findViewById(R.id.recyclerview)
        ivShow = findViewById(R.id.ivShow)
        iv_show1 = findViewById(R.id.iv_show1)
        tv_next = findViewById(R.id.tv_next)
        ll_video = findViewById(R.id.ll_video)
        ll_photo = findViewById(R.id.ll_photo)
        ll_open = findViewById(R.id.ll_open)
        tv_video = findViewById(R.id.tv_video)
        ll_photo = findViewById(R.id.ll_photo)
        tv_photo=findViewById(R.id.tv_photo)
        metadataRetriever = MediaMetadataRetriever()
        // videoPtah must be assigned before the activity starts, or this lateinit read throws.
        metadataRetriever?.setDataSource(videoPtah)
        val width = metadataRetriever?.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        val height = metadataRetriever?.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        val rotation =metadataRetriever?.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
        // A missing duration throws here and ends onCreate.
        duration = metadataRetriever!!.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
        // Swap width and height for portrait-rotated videos
        if (rotation == "90" || rotation == "270") {
            if (height != null) {
                // For example, a 1920x1080 stream tagged with rotation 90 becomes 1080 wide and
                // 1920 high.
                videoWidth = height.toInt()
            }
           if (width != null) {
               videoHeight =  width.toInt()
           }
        } else {
            if (width != null) {
                videoWidth = width.toInt()
            }
            if (height != null) {
                videoHeight = height.toInt()
            }
        }
        // Side padding lets a single 60dp item sit in the middle of the screen. For example, at
        // density 2.75 on a 1080px screen, 60dp is 165px, so each side gets (1080 - 165) / 2 =
        // 457px.
        recyclerview.setPadding((getScreenWidth()-dp2Px(60))/2,0,(getScreenWidth()-dp2Px(60))/2,0)
        recyclerview.layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL, false)
        adapter = MyAdapter()
        // Shows the frame at time 0 at once, before the strip fills. If extraction fails, the
        // exception is swallowed and showBit keeps its previous value.
        Thread { try {
            synchronized(this) { showBit =  metadataRetriever!!.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST)!! }
            ivShow.post {
                if (showBit != null) {
                    ivShow.setImageBitmap(showBit)
                }
            }

        } catch (e: Exception) {
        }
          }.start()
        recyclerview.adapter = adapter
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }

        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            if(showBit==null){
                ToastUtilc.show("保存失败")
                return@setOnClickListener}
            Log.e("tv_next","path== 111")
            // Disabled so a second tap cannot start another save; it is re-enabled only when
            // saving fails.
            tv_next.setClickable(false)
            dialog = DownloadDialog(this)
            dialog!!.show()
            dialog!!.setMessage("图片保存中..")
            Thread {
                Thread.sleep(300)
                Log.e("tv_next","showBit== $showBit")
                // Saving runs off the UI thread under a fresh millisecond timestamp name; an empty
                // path is treated as failure.
                val path = CodeUtils.saveBitmaptoFile(this,showBit,System.currentTimeMillis().toString())
                Log.e("tv_next","path== $path")

                dialog!!.dismiss()
               runOnUiThread {
                    if(path.isEmpty()){
                        ToastUtilc.show("保存失败,请重试")
                        tv_next.setClickable(true)
                    }else{
                        val intent = Intent()
                        intent.putExtra("path",path)
                        setResult(RESULT_OK,intent)
                        finish()
                    }
                }
            }.start()

            Log.e("tv_next","path== 222")

        }

        // Longer videos are cut into about 50 steps. For example, 60000 ms gives a jTime of 1200,
        // so 50 frames. A 10000 ms video keeps 500 and yields 20 frames.
        if (duration > 20 * 1000) {
            jTime = duration / 50
        }
        Thread {
            // Frame sampling runs on its own thread, so the pager fills gradually while the user
            // can already scroll.
            getImage()
        }.start()
        // The newly centred page's frame becomes the cover and is shown in both previews.
        recyclerview.addOnPageChangedListener { oldPosition, newPosition ->
            showBit = listBit[newPosition].bitmap
            ivShow.post {
                ivShow.setImageBitmap(showBit)
               iv_show1.setImageBitmap(showBit)
            }
        }
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {}
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                Log.e("onScrollStateChanged","newState == $newState")
                // While the pager is dragging or settling, getImage skips notifyDataSetChanged so
                // new frames don't disturb the scroll. Once it goes idle, one refresh shows
                // whatever was added meanwhile.
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        //滚动状态为：停止滚动
                        Log.e("onScrollStateChanged","RecyclerView处于静止状态")
                        if(scrollState){
                            scrollState = false
                            recyclerview.post { adapter?.notifyDataSetChanged() }
                        }

                    }
                    RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> scrollState = true
                }

            }
        })

        // The video tab starts selected, and each tab click shows only its own panel. Clicking the
        // tab that is already selected does nothing.
        tv_video.setSelected(true)
        ll_video.setVisibility(View.VISIBLE)
        ll_photo.setVisibility(View.GONE)
        tv_video.setOnClickListener {
            if (tv_video.isSelected()) {
                return@setOnClickListener
            } else {
                tv_video.setSelected(true)
                ll_video.setVisibility(View.VISIBLE)
                tv_photo.setSelected(false)
                ll_photo.setVisibility(View.GONE)
            }
        }
        tv_photo.setOnClickListener {
            if (tv_photo.isSelected()) {
                return@setOnClickListener
            } else {
                tv_video.setSelected(false)
                ll_video.setVisibility(View.GONE)
                tv_photo.setSelected(true)
                ll_photo.setVisibility(View.VISIBLE)
            }
        }
        // Request code 222 is matched in onActivityResult, which sends the picked image on to
        // cropping.
        ll_open.setOnClickListener { //去图片截图
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("isShow",false)
            startActivityForResult(intent,222)
        }

    }
    var adapter: MyAdapter? = null
    var scrollState = false
    override fun onDestroy() {
        // Frame bitmaps are recycled before the list is cleared, and the retriever is released
        // only here, once no frame is being extracted.
        for (data in listBit){
            data.bitmap.recycle()
        }
        synchronized(this) { metadataRetriever?.release() }
        listBit.clear()
        showBit?.recycle()
        showBit = null
        super.onDestroy()
    }
    // Extracts one frame every jTime ms until the end of the video
    fun getImage() {
        // The time is captured before fTime advances, so the UI-thread callback stores the time
        // this frame was taken from. Each call handles one frame and then calls itself until fTime
        // reaches duration. Frames that fail to extract are skipped, but time still advances.
        val time = fTime
        val bitmap: Bitmap? = extractFrame(metadataRetriever!!, time)
        if (bitmap != null){
                  runOnUiThread {
                    // Frames that arrive after the activity is destroyed are recycled instead of
                    // being added to a list onDestroy has already emptied.
                    if (isDestroyed) { bitmap.recycle(); return@runOnUiThread }
                    listBit.add(BitData(bitmap,time))
                    if(!scrollState) {
                        adapter!!.notifyDataSetChanged()
                    }
            }
        }
         fTime  += jTime
        if(fTime < duration){
            getImage()
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picked image is decoded and handed to ImageCropw2Activity through its static mBitmap
        // field, together with the video's displayed size. The listener then receives the cropped
        // bitmap, which replaces showBit and both previews.
        if(requestCode== 222 && resultCode== RESULT_OK){
            val path = data!!.getStringExtra("path")
            ImageCropw2Activity.mBitmap = BitmapFactory.decodeFile(path)
            ImageCropw2Activity.openMain(this,videoWidth,videoHeight)
            ImageCropw2Activity.setListener{ bitmap ->
                showBit = bitmap
                iv_show1.setImageBitmap(showBit)
                ivShow.setImageBitmap(showBit)
            }
        }else if( requestCode== 888 && resultCode == RESULT_OK){
            // A result for request 888 carries a file path that is decoded directly into the
            // cover.
            data?.let {
                imgUrl = it.getStringExtra("path")!!
                showBit  = BitmapFactory.decodeFile(imgUrl)
                iv_show1.setImageBitmap(showBit)
                ivShow.setImageBitmap(showBit)
            }

        }
    }

    private fun extractFrame(metadataRetriever: MediaMetadataRetriever, time: Long): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            // getFrameAtTime expects microseconds, hence time * 1000. OPTION_CLOSEST picks the
            // frame nearest that time, not only a sync frame.
            bitmap = synchronized(this) { metadataRetriever.getFrameAtTime(time*1000, MediaMetadataRetriever.OPTION_CLOSEST) }
        } catch (e: Exception) {
        }
        if (bitmap != null) {
            // Each dimension is divided by 3 using integer division. For example, 1920x1080
            // becomes 640x360, which keeps memory low when there are up to about 50 frames.
            return Bitmap.createScaledBitmap(bitmap, bitmap.width / 3, bitmap.height / 3, false)

        }
        return null
    }

    fun dp2Px(dip: Int): Int {
        val scale = resources.displayMetrics.density
        // Adding 0.5 rounds to the nearest pixel. For example, 60dp at density 2.75 gives 165.5,
        // which truncates to 165.
        return (dip * scale + 0.5f).toInt()
    }
     fun getScreenWidth(): Int {
        return resources.displayMetrics.widthPixels
    }

    inner class MyAdapter :  RecyclerView.Adapter<VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
           return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_frame, parent, false))
        }

        override fun getItemCount(): Int {
           return listBit.size
        }

        /**
         * Each item is forced to 60dp wide, matching the padding set in onCreate so that exactly
         * one item can be centred.
         */
        override fun onBindViewHolder(viewholder: VH, position: Int) {
            val layoutParams =viewholder.itemView.layoutParams
            layoutParams.width =dp2Px(60)
            viewholder.itemView.layoutParams = layoutParams
           if(listBit[position]!=null) {

               viewholder.image.setImageBitmap(listBit[position].bitmap)
           }else{
               viewholder.image.setImageResource(R.drawable.ic_launcher_background)
           }
            // Tapping a frame scrolls it to the centre. That fires the page-change listener, which
            // makes that frame the cover.
            viewholder.image.setOnClickListener { recyclerview.smoothScrollToPosition(position) } //点击那个item那个item就居中显示

        }


    }

    inner class VH(itemview: View) :RecyclerView.ViewHolder(itemview) {
       var image: ImageView = itemview.findViewById(R.id.image)
    }
    /**
     * These values are static, so showBit and videoPtah are shared by every instance and outlive
     * any single one. onDestroy recycles showBit and sets it to null.
     */
    companion object {
        var showBit: Bitmap? = null
        lateinit var  videoPtah:String
        lateinit var with:Bitmap
    }
}
