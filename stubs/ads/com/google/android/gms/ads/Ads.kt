// A plain stand-in for Google's ads (not served here): an ad loads at once; showing it opens and closes it.
package com.google.android.gms.ads

import android.content.Context

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdClicked() {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class InterstitialAd(context: Context) {
    private var loaded = false
    var adListener: AdListener? = null

    fun setAdUnitId(adUnitId: String) {}

    fun loadAd(request: AdRequest) {
        loaded = true
        adListener?.onAdLoaded()
    }

    fun isLoaded() = loaded

    fun show() {
        if (!loaded) return
        loaded = false
        adListener?.onAdOpened()
        adListener?.onAdClosed()
    }
}
