/*
 * Runs the sign-in, profile, logout and favourite calls against BrabetorApi and writes their
 * outcome into the user and app settings. catching turns a thrown exception into a Result failure
 * but lets coroutine cancellation through. signIn builds on catching to sort each answer into a
 * session, a refusal that carries the backend's message, or a failure. HandleLoginUseCase stores a
 * session and sets isUserLoggedIn, LogoutUserUseCase clears both, and each then reloads
 * FavoriteRepository. Each favourite use case binds one FavoriteRepository method into
 * FavoritesUseCase's call forms.
 */
package unnamed

import android.app.Activity
import androidx.core.content.ContextCompat
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.exceptions.CreateCredentialException
import com.google.gson.Gson
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import nl.brabetor.app.core.data.network.BrabetorApi
import nl.brabetor.app.core.data.network.SessionDto
import nl.brabetor.app.core.data.network.UserProfileDto
import nl.brabetor.app.core.data.network.model.response.ErrorDto
import retrofit2.HttpException
import retrofit2.Response

/**
 * CancellationException is rethrown so that a cancelled coroutine stops instead of reporting a
 * failure; other Exceptions become Result.failure, while Errors still propagate.
 */
private suspend fun <T> catching(call: suspend () -> T): Result<T> = try {
    Result.success(call())
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Result.failure(e)
}

/** A refused sign-in (4xx) becomes a response carrying the backend's message; other failures stay failures. */
private suspend fun signIn(gson: Gson, provider: String? = null, call: suspend () -> Response<SessionDto>) = catching {
    val response = call()
    // A session needs both a 2xx code and a body. A 2xx without a body falls through to the
    // refusal branch below, where its code lies outside 400..499, so it throws.
    response.body()?.takeIf { response.isSuccessful }?.let {
        LoginResponse(it.token, it.refreshToken, LoginStatus(it.status.code, it.status.message), it.user)
    } ?: run {
        // Example: a 401 gives a LoginResponse with errorMessage set, while a 500, or a 204
        // without a body, throws HttpException, which catching turns into a failure.
        if (response.code() !in 400..499) throw HttpException(response)
        // Reads the message field of the error JSON; an unreadable or non-JSON body gives null
        // here, and the HTTP reason phrase is used instead.
        val message = runCatching { gson.fromJson(response.errorBody()?.string(), ErrorDto::class.java)?.message }.getOrNull()
        LoginResponse(errorMessage = message ?: response.message(), failedProvider = provider)
    }
}

class LoginUseCase(private val api: BrabetorApi, private val gson: Gson) {
    suspend fun login(email: String, password: String): Result<LoginResponse> =
        signIn(gson) { api.login(email.trim(), password) }
}

class RegisterUserUseCase(private val api: BrabetorApi, private val gson: Gson) {
    suspend fun register(email: String, password: String, isOptedIn: Boolean): Result<AuthResponse> =
        signIn(gson) { api.register(email.trim(), password, isOptedIn) }
}

class LoginWithFacebookUseCase(private val api: BrabetorApi, private val gson: Gson) {
    /**
     * This provider name ends up in failedProvider when the backend refuses the token.
     */
    suspend fun execute(token: String, appId: String): Result<LoginResponse> =
        signIn(gson, "facebook") { api.loginWithFacebook(token, appId) }
}

class LoginWithGoogleUseCase(private val api: BrabetorApi, private val gson: Gson) {
    suspend fun execute(idToken: String): Result<LoginResponse> = signIn(gson, "google") { api.loginWithGoogle(idToken) }
}

/** Never throws: a failure that has no HTTP status reports -1. */
class ResetPasswordUseCase(private val api: BrabetorApi) {
    /**
     * Any HTTP answer, including 4xx and 5xx, reports its own code; only a call that throws gives
     * -1.
     */
    suspend operator fun invoke(email: String): ResetPasswordResponse =
        ResetPasswordResponse(catching { api.resetPassword(email.trim()).code() }.getOrDefault(-1))
}

private fun UserSettings.withProfile(profile: UserProfileDto?): UserSettings {
    // Without a profile, only the stored e-mail is kept, and the other profile fields take
    // UserProfile's defaults.
    val p = profile?.toProfile() ?: UserProfile(email = email)
    return copy(email = p.email, firstName = p.firstName, lastName = p.lastName, fullName = p.fullName(), gender = p.gender?.value, dateOfBirth = p.dateOfBirth)
}

/** Keeps the session of a sign-in (token, status, profile) on the device, then loads the account's followed stores and topics. */
class HandleLoginUseCase(
    private val userSettings: UserSettingsRepository,
    private val appSettings: AppSettingsRepository,
    private val favorites: FavoriteRepository,
) {
    suspend fun execute(response: LoginResponse) {
        // The session goes into the user settings before isUserLoggedIn is set in the app
        // settings.
        userSettings.update {
            withProfile(response.user).copy(
                token = response.token.orEmpty(), refreshToken = response.refreshToken.orEmpty(), statusCode = response.status.code, loggedInDialogDue = true,
            )
        }
        // Turning the flag on also sets isPromptCompleted, through the normalize step of
        // AppSettingsRepository.
        appSettings.update { copy(isUserLoggedIn = true) }
        // A failed reload returns false, which is ignored here, and the previous favourite lists
        // then stay.
        favorites.refresh()
    }

    suspend fun handleLogin(response: LoginResponse) = execute(response)
    suspend fun handle(response: AuthResponse) = execute(response)
}

class GetUserProfileUseCase(private val api: BrabetorApi, private val userSettings: UserSettingsRepository) {
    /**
     * A failed call or an empty body gives null and leaves the stored profile unchanged.
     */
    suspend fun execute(): UserProfile? = catching { api.getUserProfile().body() }
        .onFailure { Logger.error(it) }.getOrNull()
        ?.also { dto -> userSettings.update { withProfile(dto) } }?.toProfile()
}

class PutUserProfileUseCase(private val api: BrabetorApi, private val userSettings: UserSettingsRepository) {
    suspend fun execute(firstName: String, lastName: String, gender: Gender?, dateOfBirth: LocalDate?): Boolean {
        // A null date of birth is sent as an empty string, and a null gender is sent as null.
        val saved = catching { api.putUserProfile(firstName, lastName, gender?.value, dateOfBirth?.toString() ?: "").body() }
            .onFailure { Logger.error(it) }.getOrNull() ?: return false
        userSettings.update { withProfile(saved) }
        return true
    }
}

/** Ends the session on the backend, then forgets it here and loads the guest's followed stores and topics; false when the backend cannot be reached. */
class LogoutUserUseCase(
    private val api: BrabetorApi,
    private val userSettings: UserSettingsRepository,
    private val appSettings: AppSettingsRepository,
    private val favorites: FavoriteRepository,
) {
    suspend fun execute(): Boolean {
        val response = catching { api.logout() }.onFailure { Logger.error(it) }.getOrNull() ?: return false
        // A 401 still counts as logged out; any other unsuccessful code keeps the local session.
        if (!response.isSuccessful && response.code() != 401) return false
        // The session is cleared before the flag turns off, and that flag change also clears
        // isPromptCompleted through normalize.
        userSettings.clearSession()
        appSettings.update { copy(isUserLoggedIn = false) }
        // The screen that logged out may close at once; the guest's lists still load.
        withContext(NonCancellable) { favorites.refresh() }
        return true
    }

    suspend operator fun invoke(): Boolean = execute()
}

/** Adds (or removes) favourite stores or topics on the backend; every call form of the four use cases. */
open class FavoritesUseCase internal constructor(private val change: suspend (IntArray) -> Boolean) {
    /**
     * All the call forms end here and pass the ids as one IntArray to the bound repository method.
     */
    suspend fun execute(vararg ids: Int): Boolean = change(ids)
    suspend fun put(vararg ids: Int): Boolean = execute(*ids)
    suspend operator fun invoke(ids: IntArray): Boolean = execute(*ids)
}

/**
 * The repository changes its local list only when the backend accepts the change, so a false
 * result leaves the list as it was.
 */
class PutFavoriteStoresUseCase(favorites: FavoriteRepository) : FavoritesUseCase(favorites::putStores) {
    suspend fun putFavoriteStores(vararg ids: Int): Boolean = execute(*ids)
}

class PutFavoriteTopicsUseCase(favorites: FavoriteRepository) : FavoritesUseCase(favorites::putTopics) {
    suspend fun putFavoriteTopics(vararg ids: Int): Boolean = execute(*ids)
}

class DeleteFavoriteStoresUseCase(favorites: FavoriteRepository) : FavoritesUseCase(favorites::deleteStores)

class DeleteFavoriteTopicsUseCase(favorites: FavoriteRepository) : FavoritesUseCase(favorites::deleteTopics)

/** Offers the e-mail and password to the device's password manager; the answer only gets logged. */
class SaveCredentialsUseCase {
    fun saveCredentials(activity: Activity, email: String, password: String) {
        // No cancellation signal is passed, and the callback runs on the main thread.
        CredentialManager.create(activity).createCredentialAsync(
            activity, CreatePasswordRequest(email, password), null, ContextCompat.getMainExecutor(activity),
            object : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
                override fun onResult(result: CreateCredentialResponse) = Logger.debug("Credentials saved")
                override fun onError(e: CreateCredentialException) = Logger.error(e)
            },
        )
    }

    fun save(activity: Activity, email: String, password: String) = saveCredentials(activity, email, password)
}

/** After a sign-in: the list kept as a guest goes to the account, then the account's list replaces it here. */
class DeleteAndSyncShoppingListUseCase(private val shoppingList: ShoppingListRepository) {
    suspend fun execute() {
        // A failed sync is only logged at debug level, and the caller gets no error.
        if (!shoppingList.refresh(force = true)) Logger.debug("Shopping list not synced")
    }

    suspend fun deleteAndSync() = execute()
}
