/*
 * Turns a feed item's JSON into the right subclass: the deserializer reads the `_type` string,
 * looks it up in TYPES and hands the same JSON back to Gson with that concrete class. It only
 * takes effect where it is registered for FeedItemDto, as AppContainer's Gson does.
 */
package nl.brabetor.app.core.data.network.model.response

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import nl.brabetor.app.feature.category.data.network.model.response.CategoryDto
import nl.brabetor.app.feature.flyer.data.network.model.response.FlyerFeedItemDto
import nl.brabetor.app.feature.offer.data.network.model.response.OfferFeedItemDto
import nl.brabetor.app.feature.store.data.network.model.response.StoreFeedItemDto
import nl.brabetor.app.feature.store.data.network.model.response.StoreLocationDto
import nl.brabetor.app.feature.story.data.model.response.StoryDto
import nl.brabetor.app.feature.topic.data.network.response.TopicDto

/** An item of a feed; the JSON object's `_type` names the concrete class. */
abstract class FeedItemDto {

    /** Gson deserializer that picks the subclass by `_type`. */
    class Deserializer : JsonDeserializer<FeedItemDto> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): FeedItemDto {
            // asJsonObject throws if the element is not an object; a missing `_type` gives null,
            // which has no entry in TYPES.
            val type = json.asJsonObject.get("_type")?.asString
            // An unknown or missing type fails the whole deserialization with JsonParseException
            // rather than skipping the item; for example, `_type` "banner" throws here.
            val cls = TYPES[type] ?: throw JsonParseException("Unknown feed item type: $type")
            // Passing the concrete class keeps this call from re-entering the deserializer,
            // because registerTypeAdapter matches only the exact FeedItemDto type.
            return context.deserialize(json, cls)
        }
    }

    companion object {
        /**
         * Keys are the exact `_type` strings; a new feed item kind needs an entry here, or items
         * of that kind fail to parse.
         */
        val TYPES: Map<String, Class<out FeedItemDto>> = mapOf(
            "flyer" to FlyerFeedItemDto::class.java,
            "offer" to OfferFeedItemDto::class.java,
            "store" to StoreFeedItemDto::class.java,
            "store_location" to StoreLocationDto::class.java,
            "category" to CategoryDto::class.java,
            "story" to StoryDto::class.java,
            "topic" to TopicDto::class.java,
        )
    }
}
