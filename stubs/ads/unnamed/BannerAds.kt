// Stand-in for the app's Ad Manager banner views (over the Mobile Ads stand-in): plain, never filled.
package unnamed

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds

typealias BannerAdCallback = AdListener

/** Size in dp. */
data class BannerSize(val width: Int, val height: Int)

open class BannerAd(
    val context: Context,
    val size: AdSize,
    val adUnitResId: Int,
    val listener: AdListener? = null,
) {
    val adUnitId: String get() = context.getString(adUnitResId)
    var isLoading = false
        private set
    var isDestroyed = false
        private set

    fun load() {
        if (isDestroyed) return
        isLoading = true
        MobileAds.answerNoFill(object : AdListener() {
            override fun onAdFailedToLoad(loadAdError: com.google.android.gms.ads.LoadAdError) {
                isLoading = false
                if (!isDestroyed) listener?.onAdFailedToLoad(loadAdError)
            }
        })
    }

    fun destroy() {
        isDestroyed = true
    }
}

class SplashBannerAd(
    context: Context,
    val adSize: BannerSize,
    adUnitResId: Int,
    val isTest: Boolean,
    callback: BannerAdCallback,
) : BannerAd(context, AdSize(adSize.width, adSize.height), adUnitResId, callback)
