/*
 * Gson turns this model into the JSON body for one shopping-list item. Each property is written
 * under its @SerializedName key, so renaming a Kotlin property does not change the JSON.
 */
package nl.brabetor.app.feature.shopping_list.data.network.model.request

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Both id and clientItemId are nullable, so an item can be sent without one of them. The dates are
 * plain strings and are not checked here.
 */
@Keep
data class UpdatedListItemDto(
    @SerializedName("id")
    val id: Int?,
    @SerializedName("client_item_id")
    val clientItemId: String?,
    @SerializedName("name")
    val name: String,
    @SerializedName("amount")
    val amount: Int,
    @SerializedName("created_on")
    val createdOn: String,
    @SerializedName("updated_on")
    val updatedOn: String,
    @SerializedName("completed")
    val completed: Boolean,
    @SerializedName("deleted")
    val deleted: Boolean,
    @SerializedName("offer_id")
    val offerId: Int?
)
