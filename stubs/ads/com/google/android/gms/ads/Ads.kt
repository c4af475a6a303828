// Stand-in for Google Mobile Ads (play-services-ads is not served here). Plain: no ad is ever served;
// every load ends in onAdFailedToLoad with "no fill", so the app's own no-ad paths run.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val LARGE_BANNER = AdSize(320, 100)
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)
        @JvmField val LEADERBOARD = AdSize(728, 90)
    }
}

class LoadAdError(val code: Int, val message: String)

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    open fun onAdImpression() {}
    open fun onAdClicked() {}
}

object MobileAds {
    var isInitialized = false
        private set

    fun initialize(context: Context) {
        isInitialized = true
    }

    internal fun answerNoFill(listener: AdListener?) {
        Handler(Looper.getMainLooper()).post { listener?.onAdFailedToLoad(LoadAdError(3, "No fill")) }
    }
}
