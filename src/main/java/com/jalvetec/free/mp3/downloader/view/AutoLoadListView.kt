/*
 * Registers itself as its own scroll listener in init, so another call to setOnScrollListener
 * turns the auto-loading off. onScroll sets isLoading before it calls the listener, and only
 * onLoadComplete clears it, so the owner must call onLoadComplete after every load.
 */
package com.jalvetec.free.mp3.downloader.view

import android.content.Context
import android.util.AttributeSet
import android.widget.AbsListView
import android.widget.ListView

// A ListView that calls its OnLoadListener when its last row shows, and not again until onLoadComplete
class AutoLoadListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs), AbsListView.OnScrollListener {

    fun interface OnLoadListener {
        fun onLoad()
    }

    private var onLoadListener: OnLoadListener? = null
    var isLoading = false
        private set

    init {
        setOnScrollListener(this)
    }

    fun setOnLoadListener(listener: OnLoadListener) {
        onLoadListener = listener
    }

    fun onLoadComplete() {
        isLoading = false
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // For example, with rows 8 and 9 of 10 in view, 8 + 2 >= 10 triggers a load; an empty list
        // never does.
        if (!isLoading && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            isLoading = true
            onLoadListener?.onLoad()
        }
    }
}
