package unnamed

/** Gson's `@SerializedName` under the name the core DTOs use. */
typealias JsonKey = com.google.gson.annotations.SerializedName
