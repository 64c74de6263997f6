/*
 * Screen that searches by the keyword passed in the launching intent, lists the results and
 * streams a tapped song through one shared MediaPlayer. onCreate wires the views, the interstitial
 * ad and the player listeners, then calls search, whose callback fills the adapter. A tap resets
 * the player and prepares the new URL asynchronously. The prepared listener then starts playback
 * and sizes the seek bar, while a handler runnable polls the position every 100 ms. Completion
 * restarts the same song, so a track loops until another is tapped, and onDestroy stops the
 * runnable before releasing the player.
 */
package com.jalvetec.free.mp3.downloader.ui

import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Toast

import com.jalvetec.free.mp3.downloader.R
import com.jalvetec.free.mp3.downloader.adapter.Mp3ListAdapter
import com.jalvetec.free.mp3.downloader.app.Config
import com.jalvetec.free.mp3.downloader.bean.Mp3Bean
import com.jalvetec.free.mp3.downloader.net.JsonClient
import com.jalvetec.free.mp3.downloader.net.NetCallback
import com.jalvetec.free.mp3.downloader.utils.ImageUtils
import com.jalvetec.free.mp3.downloader.view.AutoLoadListView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.umeng.analytics.MobclickAgent

import java.io.IOException
import java.util.Random

class SearchJamendoActivity : AppCompatActivity() {

    /**
     * Created with the activity and reused for every tap; onDestroy releases it and sets it to
     * null, after which no listener or runnable may touch it.
     */
    private var player: MediaPlayer? = MediaPlayer()
    private var list: AutoLoadListView? = null
    private var progress: ProgressBar? = null
    private var seekBar: SeekBar? = null
    private var adapter: Mp3ListAdapter? = null
    private var keyword: String? = null
    private var mInterstitialAd: InterstitialAd? = null
    private var ll_seek: LinearLayout? = null
    private var iv_pic: ImageView? = null

    /**
     * Bound to the main thread's looper, so the polling runnable can update the seek bar directly.
     */
    private val mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lays content under a transparent status bar on Lollipop and later, or uses a translucent
        // one on KitKat; older versions keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        setContentView(R.layout.activity_search)
        // The intent must carry this extra, because it serves as both the title and the search
        // term.
        keyword = intent.getStringExtra("keyword")
        setTitle(keyword!! + " search results")
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            if (supportActionBar != null) {
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                supportActionBar!!.setHomeButtonEnabled(true)
            }
            toolbar.setNavigationOnClickListener { finish() }
        }
        list = findViewById<AutoLoadListView>(R.id.list)
        progress = findViewById<ProgressBar>(R.id.progress)
        seekBar = findViewById<SeekBar>(R.id.seekbar)
        ll_seek = findViewById<LinearLayout>(R.id.ll_seek)
        iv_pic = findViewById<ImageView>(R.id.iv_pic)

        mInterstitialAd = InterstitialAd(applicationContext)
        mInterstitialAd!!.setAdUnitId(Config.POPUP_ID)
        mInterstitialAd!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
            }

            override fun onAdClicked() {
                super.onAdClicked()
            }

            override fun onAdOpened() {
                super.onAdOpened()
            }

            override fun onAdClosed() {
                super.onAdClosed()
                // Requests a fresh ad as soon as one closes, so the next loadAd call can usually
                // show one immediately.
                mInterstitialAd!!.loadAd(AdRequest.Builder().build())
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
            }
        }
        mInterstitialAd!!.loadAd(AdRequest.Builder().build())
        // The load-more callback only ends the loading state; search runs just once, from
        // onCreate.
        list!!.setOnLoadListener(AutoLoadListView.OnLoadListener {
            list!!.onLoadComplete()
        })
        list!!.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
            val mp3Bean = parent.getItemAtPosition(position) as Mp3Bean
            adapter!!.checkPlay(mp3Bean)
            ll_seek!!.visibility = View.GONE
            Toast.makeText(this@SearchJamendoActivity, "Start playing", Toast.LENGTH_SHORT).show()
            // MediaPlayer accepts setDataSource only in its idle state, so the previous song must
            // be reset first, whether it is playing, prepared or in error.
            player!!.reset()
            try {
                player!!.setDataSource(mp3Bean.mp3Url)
                if (TextUtils.isEmpty(mp3Bean.img)) {
                    iv_pic!!.visibility = View.GONE
                } else {
                    ImageUtils.loadImg(iv_pic, mp3Bean.img)
                    iv_pic!!.visibility = View.VISIBLE
                }
                // Returns at once; playback starts later in the prepared listener, and the seek
                // row stays hidden until then.
                player!!.prepareAsync()
            } catch (e: IOException) {
                e.printStackTrace()
                Toast.makeText(this@SearchJamendoActivity, "Playback failed", Toast.LENGTH_LONG).show()
            }

            // nextInt(5) yields 0 to 4, so roughly one tap in five tries to show an interstitial.
            if (Random().nextInt(5) == 1) {
                loadAd()
            }
        })
        adapter = Mp3ListAdapter(this)
        list!!.setAdapter(adapter)

        player!!.setOnPreparedListener { mediaPlayer ->
            player!!.start()
            seekBar!!.progress = 0
            // The duration is in milliseconds, so the bar's progress and seekTo share that unit;
            // for a 180000 ms track, the midpoint is 90000.
            seekBar!!.max = mediaPlayer.duration
            if (ll_seek!!.visibility == View.GONE) {
                ll_seek!!.visibility = View.VISIBLE
            }
        }

        // Returning true marks the error handled, so the player does not go on to call the
        // completion listener.
        player!!.setOnErrorListener { mediaPlayer, what, extra ->
            Toast.makeText(this@SearchJamendoActivity, "Playback failed", Toast.LENGTH_LONG).show()
            true
        }
        // Restarting from the completed state replays the track from its beginning, and the bar is
        // reset to match.
        player!!.setOnCompletionListener { player ->
            player.start()
            seekBar!!.progress = 0
        }
        seekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Seeks only when the user lifts their finger, not on every drag step.
                player!!.seekTo(seekBar.progress)
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }
        })
        search()
        // Starts the self-rescheduling position poll, which runs until onDestroy removes it.
        mHandler.post(mPublishRunnable)
    }

    private fun search() {
        JsonClient.getJamendoList("Jamendo", keyword, object : NetCallback<List<Mp3Bean>> {
            override fun onSuccess(list: List<Mp3Bean>?) {
                progress!!.visibility = View.GONE
                this@SearchJamendoActivity.list!!.setVisibility(View.VISIBLE)
                // A non-empty result is appended as a page. An empty or null result clears the
                // list only while no page has been added yet.
                if (list != null && list.size > 0) {
                    adapter!!.addPage(list)
                } else if (adapter!!.pageNo == 0) {
                    adapter!!.clear()
                }

                this@SearchJamendoActivity.list!!.onLoadComplete()
            }

            // On failure, the spinner and list are handled the same way as for an empty result.
            override fun onFail(e: Exception) {
                progress!!.visibility = View.GONE
                this@SearchJamendoActivity.list!!.setVisibility(View.VISIBLE)
                if (adapter!!.pageNo == 0) {
                    adapter!!.clear()
                }

                this@SearchJamendoActivity.list!!.onLoadComplete()
            }
        })
    }

    /**
     * Shows the ad if one is ready; otherwise it only starts a load, so this call shows nothing.
     */
    fun loadAd() {
        if (mInterstitialAd!!.isLoaded()) {
            mInterstitialAd!!.show()
        } else {
            mInterstitialAd!!.loadAd(AdRequest.Builder().build())
        }
    }


    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        loadAd()
        super.onDestroy()
        // Callbacks are removed before the player is nulled; otherwise a pending run would
        // dereference the null field.
        mHandler.removeCallbacks(mPublishRunnable)
        if (player!!.isPlaying) {
            player!!.stop()
        }
        player!!.reset()
        player!!.release()
        player = null
    }

    // Moves the seek bar along with playback every 100 ms
    private val mPublishRunnable = object : Runnable {
        override fun run() {
            if (player!!.isPlaying) {
                seekBar!!.progress = player!!.currentPosition
            }
            // Reschedules itself even while paused, so the poll keeps going until its callbacks
            // are removed.
            mHandler.postDelayed(this, 100)
        }
    }
}
