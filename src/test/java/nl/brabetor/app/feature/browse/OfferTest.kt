/*
 * Shows single destinations in ScreenTest's navigation host and checks the flyer and offer-detail
 * screens by their text. Reads on the IO side confirm that taps on the list and follow buttons
 * reached the repositories. The share check reads the chooser intent Robolectric recorded and the
 * text inside it.
 */
package nl.brabetor.app.feature.browse

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import unnamed.FlyerDestination
import unnamed.OfferDetailDestination

class OfferTest : ScreenTest() {
    @Test
    fun aStoresFlyerPagesThrough() {
        show(FlyerDestination.create(1))
        await("Page 1 of 4")
        assertTrue(has("Buurtmarkt"))
        click("Next page")
        await("Page 2 of 4")
        assertTrue(has("Offer 1003"))
    }

    @Test
    fun offerDetailShowsPriceValidityAndStoreAndListsRelatedOffers() {
        show(OfferDetailDestination.create(1001))
        await("Cola 1.5 litre")
        // Each label is also passed as the assertion message, so a failure names the missing text.
        listOf("Price: 1.50", "Was: 2.19 (-32%)", "Valid from 2025-06-09 until 2030-12-31", "Store: Buurtmarkt", "Related offers (4)")
            .forEach { assertTrue(it, has(it)) }
        // The related section starts without the six-pack; it appears only after Load more, and
        // the Load more button is then gone.
        assertTrue(has("More offers from Buurtmarkt (4)") && !has("Cola zero 6-pack"))
        click("Load more: Related offers")
        await("Cola zero 6-pack")
        assertTrue(!has("Load more: Related offers"))
    }

    @Test
    fun offerDetailAddsToAndRemovesFromTheListFollowsItsStoreAndShares() {
        show(OfferDetailDestination.create(1001))
        click("Add to list")
        await("Remove from list")
        assertEquals(listOf(1001), io { browse.shoppingListRepository.getItems() }.map { it.offerId })
        click("Remove from list")
        await("Add to list")
        assertTrue(io { browse.shoppingListRepository.getItems() }.isEmpty())
        click("Follow store")
        await("Unfollow store")
        // refresh runs before the ids are read, so the list reflects the follow just made.
        assertEquals(listOf(1), io { browse.favoriteRepository.run { refresh(); getFavoriteStoreIds() } }.map { it.storeId })
        click("Share")
        // Share starts a chooser; the text sits in the intent it wraps and must end with the
        // offer's share path.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertTrue(text!!, text.endsWith("share/offer/1001"))
    }
}
