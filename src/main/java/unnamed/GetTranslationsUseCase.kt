package unnamed

import android.content.Context
import nl.brabetor.app.core.data.network.BrabetorApi
import nl.brabetor.app.core.data.settings.SettingsStore

data class StoredTranslations(val hash: String = "", val texts: Map<String, String> = emptyMap())

/**
 * Loads the UI texts from the backend (only when its hash changed: 304 keeps the stored ones),
 * stores them on the device and hands them to the [Translator]. True when current texts are in use.
 */
class GetTranslationsUseCase(context: Context, private val api: () -> BrabetorApi) {
    private val store = SettingsStore(context, "translations", StoredTranslations())

    init {
        if (store.value.texts.isNotEmpty()) Translator.texts = store.value.texts
    }

    suspend operator fun invoke(): Boolean = runCatching {
        val stored = store.value
        val response = api().getTranslations(stored.hash.ifBlank { null })
        val body = response.body()
        when {
            response.code() == 304 -> true
            response.isSuccessful && body != null -> {
                store.update { StoredTranslations(body.hash, body.map) }
                Translator.texts = body.map
                true
            }
            else -> false
        }
    }.onFailure { Logger.log(it) }.getOrDefault(false)
}
