// Types of the catalog area (issues 6, 7) that the start area uses before that area lands on main; its
// owner's definitions replace this file (and di/StartPendingModules.kt).
package unnamed

import nl.brabetor.app.core.data.network.BrabetorApi
import nl.brabetor.app.feature.category.data.network.model.response.CategoryDto

class GetUserProfileUseCase(private val api: BrabetorApi, private val userSettings: UserSettingsRepository) {
    suspend fun execute() = attempt("Profile") { api.getUserProfile() }?.body()?.also { p ->
        userSettings.update { copy(email = p.email, firstName = p.firstName.orEmpty(), lastName = p.lastName.orEmpty()) }
    }
}

class LogoutUserUseCase(private val api: BrabetorApi, private val userSettings: UserSettingsRepository, private val appSettings: AppSettingsRepository) {
    suspend fun execute(): Boolean {
        val response = attempt("Logout") { api.logout() } ?: return false
        if (!response.isSuccessful && response.code() != 401) return false
        userSettings.clearSession()
        appSettings.update { copy(isUserLoggedIn = false) }
        return true
    }

    suspend operator fun invoke(): Boolean = execute()
}

/** The backend sends the category's name; CategoryDto gets the field from the catalog area. */
val CategoryDto.name: String? get() = slug.replace('-', ' ').replaceFirstChar { it.uppercase() }
