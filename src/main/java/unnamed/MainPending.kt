// Main-window types (issue 4) this area uses before issue 4 lands on main; issue 4's definitions replace this file.
package unnamed

import android.content.Context

interface FeedItem

enum class LinkType {
    NO_LINK, STORE, WEBSITE, OFFER, MY_LIST, CATEGORY, FLYER_PAGE, TOPIC;

    companion object {
        val LINK_TO_OFFER: LinkType get() = OFFER
    }
}

class NotificationPermissionHelper(private val context: Context, private val settings: AppSettingsRepository) {
    suspend fun requestPermissionIfNeeded() {}
}
