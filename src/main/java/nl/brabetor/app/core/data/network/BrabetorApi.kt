package nl.brabetor.app.core.data.network

import com.google.gson.annotations.SerializedName
import nl.brabetor.app.core.data.network.model.response.AppStoreSettingsDto
import nl.brabetor.app.core.data.network.model.response.FeedDto
import nl.brabetor.app.core.data.network.model.response.ImageDto
import nl.brabetor.app.core.data.network.model.response.PeriodDto
import nl.brabetor.app.feature.category.data.network.model.response.CategoryDto
import nl.brabetor.app.feature.experiment.data.network.model.response.ExperimentDto
import nl.brabetor.app.feature.flyer.data.network.model.response.FlyerFeedItemDto
import nl.brabetor.app.feature.flyer.data.network.model.response.FlyerPageDto
import nl.brabetor.app.feature.loading.data.network.model.LinkDto
import nl.brabetor.app.feature.location.data.network.model.response.CityDto
import nl.brabetor.app.feature.offer.data.network.model.response.OfferDto
import nl.brabetor.app.feature.search.data.network.model.response.SearchHitDto
import nl.brabetor.app.feature.shopping_list.data.network.model.request.UpdatedListItemDto
import nl.brabetor.app.feature.shopping_list.data.network.model.response.ShoppingListItemDto
import nl.brabetor.app.feature.store.data.network.model.response.StoreDto
import nl.brabetor.app.feature.story.data.model.response.StoryDto
import nl.brabetor.app.feature.topic.data.network.response.TopicDto
import nl.brabetor.app.webservice.translationService.model.TranslationResponseModel
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The app's own backend. The session token is added by an OkHttp interceptor as the
 * [SESSION_HEADER] header (not per method). Error bodies have the shape of
 * `ErrorDto(message, status)`; methods returning [Response] are those whose callers branch on the
 * status code (304, 401, 404, 409). Lists are paged with `offset` + `page_size`; a page past the end
 * is empty. Feed items are polymorphic on `_type` (see NOTES.md).
 */
interface BrabetorApi {

    // region App start
    @GET("app/settings")
    suspend fun getAppSettings(): AppSettingsDto

    /** 204 when there is no promotion. */
    @GET("app/promotion")
    suspend fun getPromotion(): Response<PromotionDto>

    /** 304 (no body) when [hash] equals the current translations hash. */
    @GET("app/translations")
    suspend fun getTranslations(
        @Query("hash") hash: String?,
        @Query("app") app: String = "mobile-app",
        @Query("locale") locale: String? = null,
    ): Response<TranslationsDto>

    /** The older screens' form of [getTranslations]: a Call they enqueue (304 when [hash] is current). */
    @GET("app/translations")
    fun translation(@Query("app") app: String, @Query("locale") locale: String, @Query("hash") hash: String): Call<TranslationResponseModel>

    @GET("experiments")
    suspend fun getExperiments(): List<ExperimentDto>
    // endregion

    // region Texts
    @GET("content/terms")
    suspend fun getTermsAndConditions(): TextContentDto

    @GET("content/privacy")
    suspend fun getPrivacyPolicy(): TextContentDto

    /** Guest text without a session; with a session (or [name]) the personal greeting. */
    @GET("content/welcome")
    suspend fun getWelcomeMessage(@Query("name") name: String? = null): TextContentDto

    @GET("content/share-text")
    suspend fun getShareAppText(): TextContentDto
    // endregion

    // region Cities
    @GET("cities")
    suspend fun getCities(
        @Query("q") query: String? = null,
        @Query("popular") popular: Boolean? = null,
        @Query("offset") offset: Int? = null,
        @Query("page_size") pageSize: Int? = null,
    ): List<CityDto>

    @GET("cities/default")
    suspend fun getDefaultCity(): CityDto

    @GET("cities/nearest")
    suspend fun getNearestCity(@Query("lat") lat: Double, @Query("lon") lon: Double): CityDto
    // endregion

    // region Discover feeds (aliases: newest, spotlight, trending, favorite_stores, featured_store,
    // all_categories, newest_offers, trending_offers, recommended_offers, popular_stores,
    // popular_product_keywords; case and '-'/'_' do not matter)
    @GET("views/discover")
    suspend fun getDiscover(@Query("page_size") pageSize: Int? = null): List<FeedDto>

    @GET("views/discover/feeds/{alias}")
    suspend fun getDiscoverFeed(
        @Path("alias") alias: String,
        @Query("offset") offset: Int = 0,
        @Query("page_size") pageSize: Int = 20,
        @Query("sort_strategy") sortStrategy: String? = null,
        @Query("store_id") storeId: Int? = null,
    ): FeedDto
    // endregion

    // region Flyers
    @GET("flyers")
    suspend fun getFlyers(
        @Query("offset") offset: Int = 0,
        @Query("page_size") pageSize: Int = 20,
        @Query("cursor") cursor: String? = null,
        @Query("q") query: String? = null,
        @Query("store_id") storeId: Int? = null,
        @Query("category_ids") categoryIds: List<Int>? = null,
        @Query("excluded_ids") excludedIds: List<Int>? = null,
        @Query("page_id") pageId: String? = null,
    ): FeedDto

    @GET("flyers/{id}")
    suspend fun getFlyer(@Path("id") flyerId: Int): FlyerDto

    /** 404 when there is no next flyer. */
    @GET("flyers/{id}/next")
    suspend fun getNextFlyer(@Path("id") flyerId: Int): Response<FlyerFeedItemDto>
    // endregion

    // region Offers
    @GET("offers")
    suspend fun getOffers(
        @Query("offset") offset: Int = 0,
        @Query("page_size") pageSize: Int = 20,
        @Query("cursor") cursor: String? = null,
        @Query("q") query: String? = null,
        @Query("store_id") storeId: Int? = null,
        @Query("topic_id") topicId: Int? = null,
        @Query("flyer_id") flyerId: Int? = null,
        @Query("related_to") relatedToOfferId: Int? = null,
        @Query("category_ids") categoryIds: List<Int>? = null,
        @Query("sort") sort: String? = null,
        @Query("page_id") pageId: String? = null,
    ): FeedDto

    @GET("offers/{id}")
    suspend fun getOffer(@Path("id") offerId: Int): OfferDto
    // endregion

    // region Stores
    @GET("stores")
    suspend fun getStores(
        @Query("offset") offset: Int = 0,
        @Query("page_size") pageSize: Int = 20,
        @Query("q") query: String? = null,
        @Query("popular") popular: Boolean? = null,
        @Query("suggested") suggested: Boolean? = null,
        @Query("sort") sort: String? = null,
    ): FeedDto

    @GET("stores/{id}")
    suspend fun getStore(@Path("id") storeId: Int): StoreDto

    @GET("stores/{id}/locations")
    suspend fun getStoreLocations(
        @Path("id") storeId: Int,
        @Query("offset") offset: Int = 0,
        @Query("page_size") pageSize: Int = 100,
        @Query("sort") sort: String = "distance",
        @Query("lat") lat: Double? = null,
        @Query("lon") lon: Double? = null,
    ): FeedDto
    // endregion

    // region Topics (product keywords) and categories
    @GET("topics")
    suspend fun getTopics(
        @Query("offset") offset: Int = 0,
        @Query("page_size") pageSize: Int = 20,
        @Query("q") query: String? = null,
        @Query("popular") popular: Boolean? = null,
        @Query("sort") sort: String? = null,
    ): FeedDto

    @GET("topics/{id}")
    suspend fun getTopic(@Path("id") topicId: Int): TopicDto

    /** The topic whose name, slug or keyword equals [query]; 404 when none does. */
    @GET("topics/lookup")
    suspend fun findTopic(@Query("q") query: String): Response<TopicDto>

    @GET("categories")
    suspend fun getCategories(
        @Query("promoted") promoted: Boolean? = null,
        @Query("with_flyers") withFlyers: Boolean? = null,
        @Query("flyers_limit") flyersLimit: Int? = null,
    ): List<CategoryDto>

    @GET("categories/{id}")
    suspend fun getCategory(@Path("id") categoryId: Int): CategoryDto
    // endregion

    // region Stories and search
    @GET("stories")
    suspend fun getStories(): List<StoryDto>

    @POST("stories/{id}/seen")
    suspend fun markStorySeen(@Path("id") storyId: String): Response<Unit>

    /** One hit per handle: offers, flyers, topics, stores (first [pageSize] items + total). */
    @GET("search")
    suspend fun search(@Query("q") query: String, @Query("page_size") pageSize: Int? = null): List<SearchHitDto>

    @GET("search/popular")
    suspend fun getPopularSearches(): List<String>
    // endregion

    // region Account
    /** 401 + ErrorDto("Bad Credentials", 401) for an unknown e-mail or a wrong password. */
    @FormUrlEncoded
    @POST("auth/login")
    suspend fun login(@Field("email") email: String, @Field("password") password: String): Response<SessionDto>

    /** 409 + ErrorDto("The e-mail address … is already registered", 409) for a duplicate; 400 for bad input. */
    @FormUrlEncoded
    @POST("auth/register")
    suspend fun register(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("opt_in") optIn: Boolean,
    ): Response<SessionDto>

    /** 401 + ErrorDto("facebook login failed", 401) when the token is refused. */
    @FormUrlEncoded
    @POST("auth/facebook")
    suspend fun loginWithFacebook(@Field("access_token") accessToken: String, @Field("app_id") appId: String): Response<SessionDto>

    /** 401 + ErrorDto("google login failed", 401) when the token is refused. */
    @FormUrlEncoded
    @POST("auth/google")
    suspend fun loginWithGoogle(@Field("id_token") idToken: String): Response<SessionDto>

    /** 200 when the reset mail is sent, 404 for an unknown e-mail. */
    @FormUrlEncoded
    @POST("auth/password-reset")
    suspend fun resetPassword(@Field("email") email: String): Response<Unit>

    @POST("auth/logout")
    suspend fun logout(): Response<Unit>

    /** 401 without a valid session. */
    @GET("user/profile")
    suspend fun getUserProfile(): Response<UserProfileDto>

    /** Null fields are left unchanged; date of birth is yyyy-MM-dd ("" clears it). */
    @FormUrlEncoded
    @PUT("user/profile")
    suspend fun putUserProfile(
        @Field("first_name") firstName: String?,
        @Field("last_name") lastName: String?,
        @Field("gender") gender: String?,
        @Field("date_of_birth") dateOfBirth: String?,
    ): Response<UserProfileDto>

    /** Removes the signed-in account; 401 without a session. */
    @DELETE("user")
    suspend fun removeAccount(): Response<Unit>

    @FormUrlEncoded
    @POST("user/push-token")
    suspend fun registerPushToken(
        @Field("token") token: String,
        @Field("platform") platform: String = "android",
        @Field("provider") provider: String = "firebase",
    ): Response<Unit>

    @FormUrlEncoded
    @PUT("user/notification-settings")
    suspend fun putNotificationSettings(@Field("enabled") enabled: Boolean): Response<Unit>
    // endregion

    // region Favourites and shopping list (per session; without one, a guest bucket)
    @GET("user/favorites/stores")
    suspend fun getFavoriteStores(): List<StoreDto>

    @FormUrlEncoded
    @PUT("user/favorites/stores")
    suspend fun putFavoriteStores(@Field("ids") storeIds: List<Int>): Response<FavoriteIdsDto>

    @DELETE("user/favorites/stores")
    suspend fun deleteFavoriteStores(@Query("ids") storeIds: List<Int>): Response<FavoriteIdsDto>

    @GET("user/favorites/topics")
    suspend fun getFavoriteTopics(): List<TopicDto>

    @FormUrlEncoded
    @PUT("user/favorites/topics")
    suspend fun putFavoriteTopics(@Field("ids") topicIds: List<Int>): Response<FavoriteIdsDto>

    @DELETE("user/favorites/topics")
    suspend fun deleteFavoriteTopics(@Query("ids") topicIds: List<Int>): Response<FavoriteIdsDto>

    @GET("user/shopping-list")
    suspend fun getShoppingList(): List<ShoppingListItemDto>

    /** Upserts by id / client_item_id; `deleted = true` removes the item. Answers the whole list. */
    @PUT("user/shopping-list")
    suspend fun syncShoppingList(@Body items: List<UpdatedListItemDto>): List<ShoppingListItemDto>

    @DELETE("user/shopping-list")
    suspend fun clearShoppingList(): Response<Unit>
    // endregion

    // region Tracking (free-form JSON objects; every call is recorded by the server)
    @POST("tracking/page-view")
    suspend fun trackPageView(@Body event: Map<String, @JvmSuppressWildcards Any?>): Response<Unit>

    @POST("tracking/button-click")
    suspend fun trackButtonClick(@Body event: Map<String, @JvmSuppressWildcards Any?>): Response<Unit>

    @POST("tracking/impression")
    suspend fun trackImpression(@Body event: Map<String, @JvmSuppressWildcards Any?>): Response<Unit>

    @POST("tracking/search-impression")
    suspend fun trackSearchImpression(@Body event: Map<String, @JvmSuppressWildcards Any?>): Response<Unit>

    /** Any other analytics event (login, search cleared, app start...). */
    @POST("tracking/event")
    suspend fun trackEvent(@Body event: Map<String, @JvmSuppressWildcards Any?>): Response<Unit>

    @POST("tracking/flyer-page-view")
    suspend fun trackFlyerPageView(@Body event: Map<String, @JvmSuppressWildcards Any?>): Response<Unit>

    @FormUrlEncoded
    @POST("notifications/{id}/impression")
    suspend fun trackNotificationImpression(@Path("id") notificationId: String, @Field("type") type: String): Response<Unit>

    @FormUrlEncoded
    @POST("notifications/{id}/open")
    suspend fun trackNotificationOpen(@Path("id") notificationId: String, @Field("type") type: String): Response<Unit>

    @FormUrlEncoded
    @POST("notifications/{id}/click")
    suspend fun registerNotificationClick(@Path("id") notificationId: String, @Field("type") type: String): Response<Unit>

    /** A tracking pixel (story `tracking_pixels`, flyer `tracking_pixels`): a plain GET of the URL. */
    @GET
    suspend fun trackPixel(@Url url: String): Response<Unit>

    /** Read-back of the recorded events (for tests); [kind] e.g. "page-view", "pixel", "push-token". */
    @GET("tracking/events")
    suspend fun getTrackedEvents(@Query("kind") kind: String? = null): List<Map<String, Any?>>

    @DELETE("tracking/events")
    suspend fun clearTrackedEvents(): Response<Unit>
    // endregion

    companion object {
        const val SESSION_HEADER = "X-Session-Token"
    }
}

// Shapes with no first-commit DTO.

/** Answer of login, register and the Facebook/Google exchange. */
data class SessionDto(
    @SerializedName("token") val token: String,
    @SerializedName("refresh_token") val refreshToken: String?,
    @SerializedName("status") val status: SessionStatusDto,
    @SerializedName("user") val user: UserProfileDto?,
)

/** code 100 = existing account signed in; 101 = account just created. */
data class SessionStatusDto(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String?,
)

data class UserProfileDto(
    @SerializedName("email") val email: String,
    @SerializedName("first_name") val firstName: String?,
    @SerializedName("last_name") val lastName: String?,
    @SerializedName("full_name") val fullName: String?,
    @SerializedName("gender") val gender: String?,
    @SerializedName("date_of_birth") val dateOfBirth: String?,
    @SerializedName("opt_in") val optIn: Boolean,
    @SerializedName("provider") val provider: String?,
)

/** One flyer with its pages (the feed fields of FlyerFeedItemDto plus share code and pages). */
data class FlyerDto(
    @SerializedName("id") val id: Int,
    @SerializedName("store_id") val storeId: Int,
    @SerializedName("store_name") val storeName: String?,
    @SerializedName("store_slug") val storeSlug: String?,
    @SerializedName("category_id") val categoryId: Int?,
    @SerializedName("share_code") val shareCode: String?,
    @SerializedName("share_url") val shareUrl: String?,
    @SerializedName("page_count") val pageCount: Int,
    @SerializedName("period") val period: PeriodDto,
    @SerializedName("cover_tn") val coverThumbnail: ImageDto,
    @SerializedName("pages") val pages: List<FlyerPageDto>,
    @SerializedName("tracking_pixels") val trackingPixels: List<String>,
    @SerializedName("store_record_flyer_impressions") val trackFlyerImpressions: Boolean,
    @SerializedName("should_track_maid") val shouldTrackMaid: Boolean,
)

data class AppSettingsDto(
    @SerializedName("region") val region: RegionDto,
    @SerializedName("store_links") val storeLinks: AppStoreSettingsDto,
    @SerializedName("latest_version") val latestVersion: String?,
    @SerializedName("minimum_version") val minimumVersion: String?,
    @SerializedName("last_updated") val lastUpdated: String?,
    @SerializedName("default_city") val defaultCity: CityDto?,
)

data class RegionDto(
    @SerializedName("code") val code: String,
    @SerializedName("name") val name: String?,
)

/** Splash promotion: [url] is a web page to show, [link] where a tap leads. */
data class PromotionDto(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("type") val type: String,
    @SerializedName("display_seconds") val displaySeconds: Int?,
    @SerializedName("url") val url: String,
    @SerializedName("image") val image: ImageDto?,
    @SerializedName("link") val link: LinkDto,
)

data class TranslationsDto(
    @SerializedName("hash") val hash: String,
    @SerializedName("app") val app: String?,
    @SerializedName("locale") val locale: String?,
    @SerializedName("map") val map: Map<String, String>,
)

/** Terms, privacy policy, welcome message, share text. */
data class TextContentDto(
    @SerializedName("title") val title: String?,
    @SerializedName("text") val text: String,
    @SerializedName("updated_at") val updatedAt: String?,
)

/** The user's favourite ids after a change. */
data class FavoriteIdsDto(
    @SerializedName("ids") val ids: List<Int>,
)
