/*
 * Gson model of an experiment assignment from the network, carrying the experiment's type,
 * identifier and name plus the assigned variant and its name.
 */
package nl.brabetor.app.feature.experiment.data.network.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ExperimentDto(
    @SerializedName("type")
    val type: String,
    @SerializedName("identifier")
    val identifier: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("variant")
    val variant: String,
    @SerializedName("variant_name")
    val variantName: String,
)
