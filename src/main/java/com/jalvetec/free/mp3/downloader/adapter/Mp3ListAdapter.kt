/*
 * Holds search results as rows of song name over artist name, counts the pages appended through
 * addPage, and paints the name of the playing bean red. clear resets the page count together with
 * the rows, so a new search starts again at page 0.
 */
package com.jalvetec.free.mp3.downloader.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.jalvetec.free.mp3.downloader.bean.Mp3Bean

class Mp3ListAdapter(context: Context) : ArrayAdapter<Mp3Bean>(context, android.R.layout.simple_list_item_2, android.R.id.text1) {

    /**
     * Number of addPage calls since the last clear; only addPage and clear change it.
     */
    var pageNo = 0
        private set

    fun addPage(list: List<Mp3Bean>) {
        pageNo++
        addAll(list)
    }

    override fun clear() {
        pageNo = 0
        super.clear()
    }

    // The bean becomes the playing one, every other row is not
    fun checkPlay(bean: Mp3Bean) {
        // The match is by identity (===), so only the very instance passed in is marked; the loop
        // rewrites every row's flag, which also clears the previous one.
        for (i in 0 until count) getItem(i)!!.isPlaying = getItem(i) === bean
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The parent inflates or reuses simple_list_item_2 and fills text1 from the bean's
        // toString; the lines below overwrite both texts and the color.
        val view = super.getView(position, convertView, parent)
        val bean = getItem(position)!!
        val name = view.findViewById<TextView>(android.R.id.text1)!!
        name.text = bean.songname
        name.setTextColor(if (bean.isPlaying) Color.RED else Color.BLACK)
        view.findViewById<TextView>(android.R.id.text2)!!.text = bean.artistname
        return view
    }
}
