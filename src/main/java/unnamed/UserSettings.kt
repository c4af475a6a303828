package unnamed

import android.content.Context
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import nl.brabetor.app.core.data.settings.SettingsStore

/** The signed-in user's session, profile and push token on this device. */
data class UserSettings(
    val token: String = "",
    val refreshToken: String = "",
    val pushToken: String = "",
    val pushTokenSent: String = "",
    val statusCode: Int = 0,
    val email: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val fullName: String = "",
    val gender: String? = null,
    val dateOfBirth: LocalDate? = null,
    val favoritesCount: Int = 0,
    /** Set by a sign-in; the profile's next opening shows its "logged in" (or "registered") dialog and clears it. */
    val loggedInDialogDue: Boolean = false,
) {
    val isLoggedIn: Boolean get() = token.isNotBlank()

    val profile: UserProfile get() = UserProfile(email, firstName, lastName, Gender.from(gender), dateOfBirth)

    fun status(): Status = Status(statusCode)
    fun user(): User = User(fullName.ifBlank { listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ") }, favoritesCount)

    data class Status(val code: Int) { fun code(): Int = code }
    data class User(val fullName: String, val count: Int) { fun fullName(): String = fullName; fun count(): Int = count }
}

/** User settings persisted on the device and observed as a Flow. */
class UserSettingsRepository(context: Context) {
    private val store = SettingsStore(context, "user", UserSettings())

    val settings: Flow<UserSettings> get() = store.flow

    fun userSettings(): Flow<UserSettings> = store.flow
    fun observeUserSettings(): Flow<UserSettings> = store.flow
    fun observeSettings(): Flow<UserSettings> = store.flow
    fun observeProfile(): Flow<UserSettings> = store.flow

    suspend fun getSettings(): UserSettings = store.value
    fun current(): UserSettings = store.value
    suspend fun isLoggedIn(): Boolean = store.value.isLoggedIn

    suspend fun update(transform: UserSettings.(UserSettings) -> UserSettings): UserSettings = store.update { it.transform(it) }
    suspend fun updateSettings(transform: UserSettings.(UserSettings) -> UserSettings): UserSettings = update(transform)

    /** Forgets the session and the profile; the push token stays (it belongs to the device). */
    suspend fun clearSession(): UserSettings = update { UserSettings(pushToken = pushToken) }
}
