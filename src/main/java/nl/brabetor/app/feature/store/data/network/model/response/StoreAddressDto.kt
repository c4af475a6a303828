/*
 * Holds a store's postal address as three required strings, mapped from the JSON keys city, street
 * and zipcode.
 */
package nl.brabetor.app.feature.store.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class StoreAddressDto(
    @SerializedName("city")
    val city: String,
    @SerializedName("street")
    val street: String,
    @SerializedName("zipcode")
    val zipcode: String
)
