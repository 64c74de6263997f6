/*
 * Mutable holder for one song's record: identifiers, names, a path, an interval and its singers,
 * each defaulting to null or zero.
 */
package com.jalvetec.free.mp3.downloader.bean

class JamendoMusic {

    var songid: Int = 0
    var albumid: Int = 0
    var songname: String? = null
    var path: String? = null
    var albumname: String? = null
    var interval: Int = 0

    var albummid: String? = null
    var songmid: String? = null
    var singer: List<Singer>? = null

    var artist:String ?=null

    inner class Singer {
        var name: String? = null
        var id: Int = 0
    }
}
