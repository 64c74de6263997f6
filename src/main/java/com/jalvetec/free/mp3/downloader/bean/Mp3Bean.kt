/*
 * Mutable search-result record; the activity streams mp3Url and shows img, either of which may be
 * null.
 */
package com.jalvetec.free.mp3.downloader.bean

class Mp3Bean {
  var songname: String? = null
  var artistname: String? = null
  var img: String? = null
  var time: String? = null
  var duration: Int = 0
  var hash: String? = null
  var songid: String? = null
  var songmid: String? = null
  var detail_url: String? = null
  var isPlaying: Boolean = false
  var mp3Url: String? = null
}
