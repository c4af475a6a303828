/*
 * Tests two data-layer pieces without the app container. The first builds the Room database and
 * checks that its declared tables exist. The second checks that the feed JSON deserializer maps
 * each _type to its DTO class, in order. @Config swaps in a plain Application, so the app's own
 * startup never runs.
 */
package nl.brabetor.app.core.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.gson.GsonBuilder
import nl.brabetor.app.core.data.database.BrabetorDatabase
import nl.brabetor.app.core.data.network.model.response.FeedDto
import nl.brabetor.app.core.data.network.model.response.FeedItemDto
import nl.brabetor.app.feature.category.data.network.model.response.CategoryDto
import nl.brabetor.app.feature.flyer.data.network.model.response.FlyerFeedItemDto
import nl.brabetor.app.feature.offer.data.network.model.response.OfferFeedItemDto
import nl.brabetor.app.feature.store.data.network.model.response.StoreFeedItemDto
import nl.brabetor.app.feature.store.data.network.model.response.StoreLocationDto
import nl.brabetor.app.feature.story.data.model.response.StoryDto
import nl.brabetor.app.feature.topic.data.network.response.TopicDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataLayerTest {

    @Test
    fun databaseOpensWithDeclaredSchema() {
        // An in-memory database that allows main-thread queries can be opened and queried
        // synchronously, and nothing is left on disk.
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), BrabetorDatabase::class.java)
            .allowMainThreadQueries().build()
        // Opening runs Room's schema validation (onValidateSchema) against the created tables.
        val cursor = db.openHelper.writableDatabase.query("SELECT name FROM sqlite_master WHERE type='table'")
        val tables = mutableSetOf<String>()
        // sqlite_master also lists SQLite's and Room's own tables, so the assert uses containsAll
        // rather than equality.
        while (cursor.moveToNext()) tables += cursor.getString(0)
        cursor.close()
        assertTrue(tables.containsAll(listOf("my_list_item", "experiment", "pinned_store", "recent_search_query", "recent_shopping_list_search_query")))
        db.close()
    }

    @Test
    fun feedOfEveryItemTypeParses() {
        // Shared JSON fragments are reused, and the flyer also appears nested in the category, so
        // one feed covers nested items too.
        val image = """{"_type":"image","url":"http://x/i.png"}"""
        val period = """{"start":"2026-12-01","end":"2026-12-31"}"""
        val flyer = """{"_type":"flyer","id":1,"cover_tn":$image,"in_newest":true,"period":$period,"popular":false,"spotlight":false,"store_id":2,"store_name":"S","store_record_flyer_impressions":false,"should_track_maid":false,"store_slug":"s","in_webview":false}"""
        val json = """{"_type":"feed","items":[
            $flyer,
            {"_type":"offer","id":3,"image_tn":$image,"slug":"o","valid_period":$period,"store":{"id":2,"name":"S"}},
            {"_type":"store","id":2,"logo_tn":$image},
            {"_type":"store_location","id":4,"address":{"city":"C","street":"St 1","zipcode":"1234"},"gps":{"lat":51.5,"lon":5.0}},
            {"_type":"category","id":5,"slug":"food","flyers":[$flyer]},
            {"_type":"story","id":6},
            {"_type":"topic","id":7,"slug":"cheese","is_brand":false}
            ],"total":7,"offset":0,"page_size":20}"""
        // Without the registered FeedItemDto.Deserializer, Gson would have no rule for picking an
        // item class from _type.
        val gson = GsonBuilder().registerTypeAdapter(FeedItemDto::class.java, FeedItemDto.Deserializer()).create()
        val feed = gson.fromJson(json, FeedDto::class.java)
        // The expected order matches the JSON list, so each _type must produce exactly its class
        // at its position.
        assertEquals(
            listOf(FlyerFeedItemDto::class, OfferFeedItemDto::class, StoreFeedItemDto::class, StoreLocationDto::class,
                CategoryDto::class, StoryDto::class, TopicDto::class),
            feed.feedItems.map { it::class })
        // Index 4 is the category and index 3 the store location, so nested flyers and GPS
        // coordinates must survive parsing as well.
        assertEquals(1, (feed.feedItems[4] as CategoryDto).flyers!!.single().id)
        assertEquals(51.5, (feed.feedItems[3] as StoreLocationDto).gps.lat, 0.0)
    }
}
