package unnamed

/** R8's name for Gson's `@SerializedName`. */
typealias qU0 = com.google.gson.annotations.SerializedName
