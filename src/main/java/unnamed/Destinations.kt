/*
 * Navigation argument classes and destination objects for the app's screens. A PlainDestination is
 * a fixed route. An ArgsDestination declares its parameters: its values() must list the argument
 * values in the same order as those parameters, and read() rebuilds the argument class from an
 * ArgReader by parameter name. Enums travel as their names and read back to a default when missing
 * or unknown, nullable Ints travel as strings, and empty id lists are sent as null.
 */
package unnamed

import com.ramcosta.composedestinations.generated.navgraphs.BottomGraph

enum class ContentType { FLYERS, OFFERS }

data class CategoryArgs(val id: Int, val name: String = "")
data class TopicArgs(val id: Int, val name: String = "")
/**
 * -1 is the default for offerId and page when the caller gives none.
 */
data class FlyerPageArgs(val flyerId: Int, val offerId: Int = -1, val page: Int = -1)
data class SearchArgs(val type: ContentType = ContentType.FLYERS, val headerText: String = "", val searchQuery: String = "")
data class OfferItemArgs(val offerId: Int, val storeId: Int, val isChecked: Boolean, val page: Int?)
data class FavoritesArgs(val storeIds: List<Int> = emptyList(), val topicIds: List<Int> = emptyList())
data class OfferDetailArgs(val offerId: Int, val isHotspot: Boolean = false)
data class FlyerArgs(val storeId: Int, val sourceType: ContentType = ContentType.FLYERS)
data class LocationArgs(val isOnboarding: Boolean, val hasPermission: Boolean)
data class StoreArgs(val storeId: Int, val name: String = "", val logo: String? = null)
data class ProductDetailArgs(
    val productId: String,
    val name: String,
    val quantity: Int,
    val brand: String?,
    val imageUrl: String?,
    val description: String?,
    val storeId: Int,
    val isChecked: Boolean,
    val unit: String?,
    val isOnSale: Boolean,
    val page: Int?,
    val validFrom: String?,
    val validUntil: String?,
)

enum class PreviousScreen { OFFER_SCREEN, SHOPPING_LIST_SCREEN }
/**
 * state stays nullable end to end, and previousScreen travels by its enum name.
 */
data class OfferDetailsNavArgs(
    val currentOfferId: Int,
    val currentOfferName: String = "",
    val state: String? = null,
    val previousScreen: PreviousScreen = PreviousScreen.OFFER_SCREEN,
)

/** Arguments of the sign-in screens (welcome, log-in, register): stores and topics to follow after signing in. */
data class RegisterArgs(
    val storeIds: List<Int> = emptyList(),
    val topicIds: List<Int> = emptyList(),
    val isLoginOnly: Boolean = false,
) {
    /**
     * Aliases of storeIds and topicIds, not copies.
     */
    val favoriteStoreIds: List<Int> get() = storeIds
    val favoriteTopicIds: List<Int> get() = topicIds
}
typealias WelcomeScreenNavArgs = RegisterArgs

// Bottom tabs (the start screens of the four nested graphs)
object HomeDestination : PlainDestination("home_screen")
object FavoritesDestination : PlainDestination("favorites_screen")
object ShoppingListDestination : PlainDestination("shopping_list_screen")
object MoreDestination : PlainDestination("more_screen")

/** The shopping-list tab. */
object MyListDestination : Destination {
    /**
     * Implements Destination directly with a fixed route instead of extending PlainDestination.
     */
    override fun getRoute(): String = "shopping_list"
}

/**
 * Built anew on each read as a Direction to the route of the generated BottomGraph.
 */
val HomeRoute: Destination get() = Direction(BottomGraph.INSTANCE.route)
/**
 * Onboarding with afterLogin set to false.
 */
val OnboardingRoute: Destination get() = OnboardingDestination.direction(false)

object LoadingDestination : PlainDestination("loading")
object AllCategoriesDestination : PlainDestination("all_categories")
object OffersDestination : PlainDestination("offers")
object FlyersDestination : PlainDestination("flyers")
object DealsDestination : PlainDestination("deals")
object SettingsDestination : PlainDestination("settings")
object PromotionsDestination : PlainDestination("promotions")
object ProfileDestination : PlainDestination("profile")
object StoresDestination : PlainDestination("stores")
object PromotedCategoryDestination : PlainDestination("promoted_category")
object TermsAndConditionsDestination : PlainDestination("terms_and_conditions")
object PrivacyPolicyDestination : PlainDestination("privacy_policy")
object RegisterSuccessDestination : PlainDestination("register_success")
object ForgotPasswordDestination : PlainDestination("forgot_password")
object ResetEmailSentDestination : PlainDestination("reset_email_sent")

object CategoryDestination : ArgsDestination<CategoryArgs>("category", intParam("id"), stringParam("name")) {
    fun create(args: CategoryArgs) = direction(args)
    // The order must match the parameters above: id, then name.
    override fun values(args: CategoryArgs) = listOf(args.id, args.name)
    // A missing name reads back as empty text.
    override fun read(reader: ArgReader) = CategoryArgs(reader.int("id"), reader.string("name").orEmpty())
}

object TopicDestination : ArgsDestination<TopicArgs>("topic", intParam("id"), stringParam("name")) {
    fun create(args: TopicArgs) = direction(args)
    override fun values(args: TopicArgs) = listOf(args.id, args.name)
    override fun read(reader: ArgReader) = TopicArgs(reader.int("id"), reader.string("name").orEmpty())
}

object FlyerPageDestination : ArgsDestination<FlyerPageArgs>("flyer_page", intParam("flyerId"), intParam("offerId"), intParam("page")) {
    fun create(args: FlyerPageArgs) = direction(args)
    /**
     * The -1 defaults pass through as ordinary ints.
     */
    override fun values(args: FlyerPageArgs) = listOf(args.flyerId, args.offerId, args.page)
    override fun read(reader: ArgReader) = FlyerPageArgs(reader.int("flyerId"), reader.int("offerId"), reader.int("page"))
}

object SearchResultsDestination : ArgsDestination<SearchArgs>(
    "search_results", stringParam("type"), stringParam("headerText"), stringParam("searchQuery"),
) {
    fun create(args: SearchArgs) = direction(args)
    /**
     * The type is sent by its enum name.
     */
    override fun values(args: SearchArgs) = listOf(args.type.name, args.headerText, args.searchQuery)
    /**
     * An unknown or missing type name reads back as FLYERS; missing texts read back as empty.
     */
    override fun read(reader: ArgReader) = SearchArgs(
        ContentType.entries.find { it.name == reader.string("type") } ?: ContentType.FLYERS,
        reader.string("headerText").orEmpty(),
        reader.string("searchQuery").orEmpty(),
    )
}

object OfferDetailDestination : ArgsDestination<OfferDetailArgs>("offer_detail", intParam("offerId"), boolParam("isHotspot")) {
    /**
     * isHotspot defaults to false when the caller gives only the id.
     */
    fun create(offerId: Int, isHotspot: Boolean = false) = direction(OfferDetailArgs(offerId, isHotspot))
    override fun values(args: OfferDetailArgs) = listOf(args.offerId, args.isHotspot)
    override fun read(reader: ArgReader) = OfferDetailArgs(reader.int("offerId"), reader.bool("isHotspot"))
}

object OfferDetailsDestination : ArgsDestination<OfferDetailsNavArgs>(
    "offer_details", intParam("currentOfferId"), stringParam("currentOfferName"), stringParam("state"), stringParam("previousScreen"),
) {
    fun createDirection(args: OfferDetailsNavArgs) = direction(args)
    override fun values(args: OfferDetailsNavArgs) = listOf(args.currentOfferId, args.currentOfferName, args.state, args.previousScreen.name)
    /**
     * An unknown previousScreen name falls back to OFFER_SCREEN; state gets no default and may
     * read back as null.
     */
    override fun read(reader: ArgReader) = OfferDetailsNavArgs(
        reader.int("currentOfferId"),
        reader.string("currentOfferName").orEmpty(),
        reader.string("state"),
        PreviousScreen.entries.find { it.name == reader.string("previousScreen") } ?: PreviousScreen.OFFER_SCREEN,
    )
}

object FlyerDestination : ArgsDestination<FlyerArgs>("flyer", intParam("storeId"), stringParam("sourceType")) {
    fun create(storeId: Int, sourceType: ContentType = ContentType.FLYERS) = direction(FlyerArgs(storeId, sourceType))
    override fun values(args: FlyerArgs) = listOf(args.storeId, args.sourceType.name)
    /**
     * An unknown sourceType name falls back to FLYERS.
     */
    override fun read(reader: ArgReader) =
        FlyerArgs(reader.int("storeId"), ContentType.entries.find { it.name == reader.string("sourceType") } ?: ContentType.FLYERS)
}

/**
 * There is no create here; Destinations.store builds its direction.
 */
object StoreDestination : ArgsDestination<StoreArgs>("store", intParam("storeId"), stringParam("name"), stringParam("logo")) {
    override fun values(args: StoreArgs) = listOf(args.storeId, args.name, args.logo)
    /**
     * name reads back empty when missing, while logo stays nullable.
     */
    override fun read(reader: ArgReader) = StoreArgs(reader.int("storeId"), reader.string("name").orEmpty(), reader.string("logo"))
}

object Destinations {
    fun store(args: StoreArgs): Destination = StoreDestination.direction(args)
}

object StoreDetailDestination : ArgsDestination<FavoritesArgs>("store_detail", stringParam("storeIds"), stringParam("topicIds")) {
    fun create(args: FavoritesArgs) = direction(args)
    /**
     * Empty id lists are sent as null rather than as empty values.
     */
    override fun values(args: FavoritesArgs) = listOf(args.storeIds.ifEmpty { null }, args.topicIds.ifEmpty { null })
    /**
     * ints rebuilds each list from its string parameter.
     */
    override fun read(reader: ArgReader) = FavoritesArgs(reader.ints("storeIds"), reader.ints("topicIds"))
}

object OfferItemDestination : ArgsDestination<OfferItemArgs>(
    "offer_item", intParam("offerId"), intParam("storeId"), boolParam("isChecked"), stringParam("page"),
) {
    fun create(args: OfferItemArgs) = direction(args)
    override fun values(args: OfferItemArgs) = listOf(args.offerId, args.storeId, args.isChecked, args.page)
    /**
     * page travels as a string parameter and reads back through toIntOrNull, so null or
     * non-numeric text arrives as null.
     */
    override fun read(reader: ArgReader) =
        OfferItemArgs(reader.int("offerId"), reader.int("storeId"), reader.bool("isChecked"), reader.string("page")?.toIntOrNull())
}

/**
 * quantity is declared with a default of 0 and is read back with the same default.
 */
object ProductDetailDestination : ArgsDestination<ProductDetailArgs>(
    "product_detail", stringParam("productId"), stringParam("name"), intParam("quantity", 0), stringParam("brand"),
    stringParam("imageUrl"), stringParam("description"), intParam("storeId"), boolParam("isChecked"), stringParam("unit"),
    boolParam("isOnSale"), stringParam("page"), stringParam("validFrom"), stringParam("validUntil"),
) {
    fun create(args: ProductDetailArgs) = direction(args)
    /**
     * Thirteen values in exactly the parameter order above; moving one shifts every later
     * argument.
     */
    override fun values(args: ProductDetailArgs) = with(args) {
        listOf(productId, name, quantity, brand, imageUrl, description, storeId, isChecked, unit, isOnSale, page, validFrom, validUntil)
    }
    /**
     * Nullable strings stay null; the required productId and name read back empty when missing.
     */
    override fun read(reader: ArgReader) = with(reader) {
        ProductDetailArgs(
            string("productId").orEmpty(), string("name").orEmpty(), int("quantity", 0), string("brand"), string("imageUrl"),
            string("description"), int("storeId"), bool("isChecked"), string("unit"), bool("isOnSale"),
            string("page")?.toIntOrNull(), string("validFrom"), string("validUntil"),
        )
    }
}

/** A destination whose only argument is one flag. */
abstract class FlagDestination(base: String, private val flag: String) : ArgsDestination<Boolean>(base, boolParam(flag)) {
    /**
     * The flag is the single value.
     */
    override fun values(args: Boolean) = listOf(args)
    /**
     * Reads the flag back under the same name it was declared with.
     */
    override fun read(reader: ArgReader) = reader.bool(flag)
}

object PushSettingsDestination : FlagDestination("push_settings", "isOnboarding") {
    /**
     * create passes the flag as the whole argument.
     */
    fun create(isOnboarding: Boolean) = direction(isOnboarding)
}

object PopularKeywordsDestination : FlagDestination("popular_keywords", "isTrending") {
    fun create(isTrending: Boolean) = direction(isTrending)
}

object OnboardingDestination : FlagDestination("onboarding", "afterLogin") {
    /**
     * Returns only the route string of the direction, not a Destination.
     */
    fun route(afterLogin: Boolean): String = direction(afterLogin).route
}

/**
 * startPage defaults to 0 both when declared and when read.
 */
object StoriesDestination : ArgsDestination<Int>("stories", intParam("startPage", 0)) {
    fun create(startPage: Int) = direction(startPage)
    override fun values(args: Int) = listOf(args)
    override fun read(reader: ArgReader) = reader.int("startPage", 0)
}

object LocationDestination : ArgsDestination<LocationArgs>("location", boolParam("isOnboarding"), boolParam("hasPermission")) {
    fun create(isOnboarding: Boolean, hasPermission: Boolean) = direction(LocationArgs(isOnboarding, hasPermission))
    override fun values(args: LocationArgs) = listOf(args.isOnboarding, args.hasPermission)
    override fun read(reader: ArgReader) = LocationArgs(reader.bool("isOnboarding"), reader.bool("hasPermission"))
}

/** The sign-in screens share the arguments of RegisterGraph. */
abstract class SignInDestination(base: String) : ArgsDestination<RegisterArgs>(
    base, stringParam("storeIds"), stringParam("topicIds"), boolParam("isLoginOnly"),
) {
    /**
     * Empty id lists travel as null, as in StoreDetailDestination.
     */
    override fun values(args: RegisterArgs) = listOf(args.storeIds.ifEmpty { null }, args.topicIds.ifEmpty { null }, args.isLoginOnly)
    override fun read(reader: ArgReader) = RegisterArgs(reader.ints("storeIds"), reader.ints("topicIds"), reader.bool("isLoginOnly"))
}

/**
 * These three differ only by their base route.
 */
object WelcomeDestination : SignInDestination("welcome")
object LoginDestination : SignInDestination("login")
object RegisterDestination : SignInDestination("register_form")

/** Every destination the host knows; one with no registered screen opens the plain fallback screen. */
val allDestinations: List<NavDestination>
    get() = listOf(
        HomeDestination, FavoritesDestination, ShoppingListDestination, MoreDestination, LoadingDestination,
        AllCategoriesDestination, OffersDestination, FlyersDestination, DealsDestination, SettingsDestination,
        PromotionsDestination, ProfileDestination, StoresDestination, PromotedCategoryDestination,
        TermsAndConditionsDestination, PrivacyPolicyDestination, RegisterSuccessDestination, ForgotPasswordDestination,
        ResetEmailSentDestination, CategoryDestination, TopicDestination, FlyerPageDestination, SearchResultsDestination,
        OfferDetailDestination, OfferDetailsDestination, FlyerDestination, StoreDestination, StoreDetailDestination,
        OfferItemDestination, ProductDetailDestination, PushSettingsDestination, PopularKeywordsDestination,
        OnboardingDestination, StoriesDestination, LocationDestination, WelcomeDestination,
        LoginDestination, RegisterDestination,
    )

object OfferZoomDestination : ArgsDestination<OfferZoomScreenArgs>(
    "offer_zoom", intParam("offerId"), stringParam("offerTitle"), stringParam("imageUrl"), stringParam("sourceScreen"),
) {
    fun create(args: OfferZoomScreenArgs) = direction(args)
    /**
     * sourceScreen goes by its enum name, and imageUrl may be null.
     */
    override fun values(args: OfferZoomScreenArgs) = listOf(args.offerId, args.offerTitle, args.imageUrl, args.sourceScreen.name)
    /**
     * An unknown or missing sourceScreen falls back to OFFER_SCREEN.
     */
    override fun read(reader: ArgReader) = OfferZoomScreenArgs(
        reader.int("offerId"), reader.string("offerTitle").orEmpty(), reader.string("imageUrl"),
        OfferZoomSource.entries.find { it.name == reader.string("sourceScreen") } ?: OfferZoomSource.OFFER_SCREEN,
    )
}
