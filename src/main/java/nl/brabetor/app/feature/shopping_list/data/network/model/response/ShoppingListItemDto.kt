/*
 * Gson fills this model from one shopping-list item in a response. Besides the item's own fields,
 * it holds optional offer and store details, with nested ImageDto and PeriodDto objects.
 */
package nl.brabetor.app.feature.shopping_list.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import nl.brabetor.app.core.data.network.model.response.ImageDto
import nl.brabetor.app.core.data.network.model.response.PeriodDto

/**
 * Unlike in the request model, id is non-null here. Gson does not apply Kotlin's null checks,
 * though, so a missing key can still leave it null at runtime. The prices are kept as unparsed
 * strings.
 */
@Keep
data class ShoppingListItemDto(
    @SerializedName("id")
    val id: Int,
    @SerializedName("client_item_id")
    val clientItemId: String?,
    @SerializedName("name")
    val name: String,
    @SerializedName("amount")
    val amount: Int,
    @SerializedName("completed")
    val completed: Boolean,
    @SerializedName("deleted")
    val deleted: Boolean,
    @SerializedName("created_on")
    val createdOn: String?,
    @SerializedName("updated_on")
    val updatedOn: String?,
    @SerializedName("offer_id")
    val offerId: Int?,
    @SerializedName("offer_image")
    val offerImage: String?,
    @SerializedName("offer_name")
    val offerName: String?,
    @SerializedName("offer_normal_price")
    val offerNormalPrice: String?,
    @SerializedName("offer_offer_price")
    val offerOfferPrice: String?,
    @SerializedName("offer_valid_period")
    val offerValidPeriod: PeriodDto?,
    @SerializedName("store_id")
    val storeId: Int?,
    @SerializedName("store_logo")
    val storeLogo: ImageDto?,
    @SerializedName("store_name")
    val storeName: String?
)
