package nl.brabetor.app.feature.shopping_list.data.model.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A row of the shopping list; isLocalItem marks a change not yet synced with the backend. */
@Entity(tableName = "my_list_item")
data class ShoppingListItemEntity(
    @PrimaryKey val id: String,
    val name: String,
    val isLocalItem: Boolean,
    val amount: Int,
    val amountOffersForTopic: Int,
    val offerId: Int?,
    val offerName: String,
    val offerPrice: String,
    val normalPrice: String,
    val offerImage: String,
    val offerValidFrom: String?,
    val offerValidUntil: String?,
    val storeId: Int,
    val storeName: String,
    val storeLogo: String,
    val createdOn: String,
    val updatedOn: String,
    val completed: Boolean,
    val deleted: Boolean,
)
