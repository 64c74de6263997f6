/*
 * Runs a Jamendo track search on a new background thread, maps each result object to an Mp3Bean,
 * and posts either the list or the caught exception to the NetCallback through a main-looper
 * Handler, so the callback runs on the main thread. The API base and client id are read from
 * Config at call time, so system properties set before the call take effect.
 */
package com.jalvetec.free.mp3.downloader.net

import android.os.Handler
import android.os.Looper
import com.jalvetec.free.mp3.downloader.app.Config
import com.jalvetec.free.mp3.downloader.bean.Mp3Bean
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder

object JsonClient {

    // Searches the tracks off the main thread and answers on it
    fun getJamendoList(source: String, keyword: String?, callback: NetCallback<List<Mp3Bean>>) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                // A null keyword is sent as an empty search, and the base must end with a slash
                // because tracks/ is appended directly.
                val url = URL(Config.JAMENDO_API + "tracks/?client_id=" + Config.JAMENDO_CLIENT_ID + "&format=json&search=" +
                        URLEncoder.encode(keyword ?: "", "UTF-8"))
                val results = JSONObject(url.openStream().bufferedReader().use { it.readText() }).getJSONArray("results")
                val list = (0 until results.length()).map { i ->
                    val track = results.getJSONObject(i)
                    Mp3Bean().apply {
                        songid = track.optString("id")
                        songname = track.optString("name")
                        artistname = track.optString("artist_name")
                        img = track.optString("image")
                        duration = track.optInt("duration")
                        mp3Url = track.optString("audio")
                    }
                }
                main.post { callback.onSuccess(list) }
            } catch (e: Exception) {
                main.post { callback.onFail(e) }
            }
        }.start()
    }
}
