/*
 * Drives the search screen under Robolectric against a local JamendoServer. launch sets
 * jamendo.api before setup runs the activity and then waits for the progress view to hide.
 * idleUntil pumps the main looper while the background threads finish, and rows reads each row
 * back as text, marking the red one as playing. StartScreen prints the screen for one keyword and
 * can tap one row; SearchJamendoActivityTest checks the filtering, playback with its cover and
 * seek bar, the load guard, and what happens on leaving.
 */
package com.jalvetec.free.mp3.downloader.ui

import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.jalvetec.free.mp3.downloader.R
import com.jalvetec.free.mp3.downloader.bean.Mp3Bean
import com.jalvetec.free.mp3.downloader.view.AutoLoadListView
import jamendo.JamendoServer
import java.io.IOException
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

// Starts the screen as Android does, the app pointed at the API, and waits for the results
fun launch(keyword: String?, api: String) = Robolectric.buildActivity(SearchJamendoActivity::class.java,
    Intent().putExtra("keyword", keyword)).also { System.setProperty("jamendo.api", api) }.setup()
    .also { idleUntil { it.get().findViewById<View>(R.id.progress)!!.visibility == View.GONE } }

/**
 * Runs up to 200 rounds of idling the main looper followed by a 20 ms sleep, about 4 s in all. It
 * returns silently on timeout, so a wait that runs out shows up only at the next assertion.
 */
fun idleUntil(done: () -> Boolean) {
    for (i in 0 until 200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
}

// The rows as the screen shows them
fun rows(list: ListView) = (0 until list.count).map {
    // A null convertView makes the adapter build a fresh row for each position, so the text read
    // back never comes from a recycled view.
    val row = list.adapter.getView(it, null, list)
    val name = row.findViewById<TextView>(android.R.id.text1)!!
    "${name.text} / ${row.findViewById<TextView>(android.R.id.text2)!!.text}" + if (name.currentTextColor == Color.RED) " (playing)" else ""
}

// The README's start: the screen for -Dkeyword against the Jamendo stand-in; -Drow=N taps row N
@RunWith(RobolectricTestRunner::class)
class StartScreen {
    /**
     * Reads keyword and row from system properties; without -Drow it only prints the title and the
     * rows.
     */
    @Test
    fun start() = JamendoServer().use { server ->
        val activity = launch(System.getProperty("keyword"), server.address).get()
        val list = activity.findViewById<ListView>(R.id.list)!!
        println((listOf(activity.title) + rows(list)).joinToString("\n"))
        val row = System.getProperty("row")?.toInt() ?: return@use
        // The device's part: the track's length, as read from the file
        val duration = (list.getItemAtPosition(row - 1) as Mp3Bean).duration * 1000
        // This has to be set before the tap, because the shadow player looks up its media info
        // when the data source is set.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(duration, 0) }
        list.performItemClick(null, row - 1, 0)
        val cover = activity.findViewById<ImageView>(R.id.iv_pic)!!
        val seekBar = activity.findViewById<SeekBar>(R.id.seekbar)!!
        // The cover arrives on a background thread, so the wait ends once it is drawn or hidden
        // and the seek bar shows.
        idleUntil { seekBar.isShown && (cover.visibility == View.GONE || cover.drawable != null) }
        println(rows(list).joinToString("\n", ShadowToast.getTextOfLatestToast() + "\n",
            "\ncover shown: ${cover.isShown}\nseek bar shown: ${seekBar.isShown}, max ${seekBar.max} ms"))
    }
}

@RunWith(RobolectricTestRunner::class)
class SearchJamendoActivityTest {

    /**
     * JUnit creates one instance per test method, so each test gets its own server, which
     * stopServer closes afterwards.
     */
    private val server = JamendoServer()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Records each data source set on a player during the test, in order, through the provider set
     * in init.
     */
    private val sources = ArrayList<DataSource>()

    init {
        // Every track reports 1000 ms, which gives the seek bar max and the timing checks below a
        // fixed length.
        ShadowMediaPlayer.setMediaInfoProvider { sources.add(it); ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @After
    fun stopServer() = server.close()

    private fun start(keyword: String) = launch(keyword, server.address).get()
    private fun list(activity: SearchJamendoActivity) = activity.findViewById<AutoLoadListView>(R.id.list)!!

    /**
     * Reads a private activity field by reflection; the cast is unchecked, so a wrong type fails
     * only where the value is used.
     */
    private fun <T> field(activity: SearchJamendoActivity, name: String) =
        SearchJamendoActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T

    @Test
    fun searchListsTheMatchingTracksOnly() {
        val activity = start("rain")
        assertEquals("rain search results", activity.title)
        assertEquals(listOf("Morning Rain / Lena Harbor", "Rain Roof / Quiet Foxes"), rows(list(activity)))
        assertEquals(0, list(start("jazz")).count)
        // A server closed before the search refuses the connection, and the list must still end up
        // empty.
        assertEquals(0, list(launch("rain", JamendoServer().apply { close() }.address).get()).count)
    }

    @Test
    fun tappedRowPlaysMarkedWithItsCoverAndSeekBar() {
        val activity = start("lena")
        val cover = activity.findViewById<ImageView>(R.id.iv_pic)!!
        val seekBar = activity.findViewById<SeekBar>(R.id.seekbar)!!
        list(activity).performItemClick(null, 0, 0)
        assertEquals("Start playing", ShadowToast.getTextOfLatestToast())
        // Exactly one data source is set: the first track's audio, with the server base
        // substituted into the catalogue.
        assertEquals(listOf(DataSource.toDataSource(server.address + "audio/1.mp3")), sources)
        // Right after the tap, before the looper is idled, the seek bar is still hidden.
        assertTrue(!seekBar.isShown)
        idleUntil { cover.drawable != null }
        assertEquals(listOf(true, true, 1000), listOf(seekBar.isShown, cover.isShown, seekBar.max))

        // After 300 ms of playback the bar must have moved and must trail the player by less than
        // 100 ms.
        looper.idleFor(300, MILLISECONDS)
        val player = field<MediaPlayer>(activity, "player")
        assertTrue(seekBar.progress > 0 && player.currentPosition - seekBar.progress < 100)
        // Setting progress alone does not seek; the player reaches 600 ms only once the
        // stop-tracking callback runs.
        seekBar.progress = 600
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        looper.idle()
        assertEquals(600, player.currentPosition)
        // 600 + 450 ms passes the 1000 ms end, yet the player is playing again below 100 ms, so
        // finishing a track restarts it.
        looper.idleFor(450, MILLISECONDS)
        assertTrue(player.isPlaying && player.currentPosition < 100)
        // An injected error must give the failure toast and leave the player stopped, even a
        // second later.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        looper.idleFor(1000, MILLISECONDS)
        assertEquals(listOf("Playback failed", false), listOf(ShadowToast.getTextOfLatestToast(), player.isPlaying))

        // Tapping the second row moves the red mark to it and hides the cover.
        list(activity).performItemClick(null, 1, 1)
        assertEquals(listOf("Morning Rain / Lena Harbor", "Night Drive / Lena Harbor (playing)"), rows(list(activity)))
        assertTrue(!cover.isShown)
        // EMULATE makes calls in a wrong state fail as on a device, and the IOException is thrown
        // when the first track's source is set again, so replaying row 0 must end in the failure
        // toast.
        shadowOf(player).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        ShadowMediaPlayer.addException(sources[0], IOException())
        list(activity).performItemClick(null, 0, 0)
        assertEquals("Playback failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scrollingToTheEndLoadsOnceUntilTheLoadEnds() {
        val list = list(start("e"))
        val scrollToEnd = { list.setSelection(list.count - 1); looper.idle() }
        // After the first scroll, handled by the activity's own listener, the guard must be clear
        // again.
        scrollToEnd()
        assertTrue(!list.isLoading)
        var loads = 0
        // The replacement listener never calls onLoadComplete, so the second scroll adds no load
        // until the explicit call: 2 loads for 3 scrolls.
        list.setOnLoadListener(AutoLoadListView.OnLoadListener { loads++ })
        scrollToEnd()
        scrollToEnd()
        list.onLoadComplete()
        scrollToEnd()
        assertEquals(2, loads)
    }

    @Test
    fun leavingShowsTheAdAndReleasesThePlayingPlayer() {
        // The controller is kept so that pause, stop and destroy can be driven by hand.
        val controller = launch("rain", server.address)
        val activity = controller.get()
        list(activity).performItemClick(null, 0, 0)
        looper.idle()
        val player = field<MediaPlayer>(activity, "player")
        val ad = field<InterstitialAd>(activity, "mInterstitialAd")
        // The stub's show clears the loaded flag, so isLoaded being true afterwards means the
        // activity's listener loaded a new ad from within show's callbacks.
        ad.show()
        assertTrue(ad.isLoaded())
        // A plain listener replaces the activity's, so the next close does not load another ad.
        ad.adListener = AdListener()
        // Tapping the toolbar's single image button finishes the activity, but the track keeps
        // playing until the lifecycle ends.
        activity.findViewById<View>(R.id.toolbar)!!.touchables.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(activity.isFinishing && player.isPlaying)
        // In the stub only show clears the loaded flag, so the false result proves the ad was
        // shown during teardown; the player must also be released, in state END.
        controller.pause().stop().destroy()
        assertTrue(!ad.isLoaded())
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }
}
