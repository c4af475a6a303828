/*
 * Models the profile screen. Gender maps backend strings to constants, UserProfile holds the
 * editable fields, and toProfile builds one from the network DTO. UserProfileState,
 * UserProfileDialog and UserProfileEvent carry the screen's state, its dialog and the user's
 * actions.
 */
package unnamed

import java.time.LocalDate
import nl.brabetor.app.core.data.network.UserProfileDto

enum class Gender(val value: String) {
    MALE("male"), FEMALE("female"), OTHER("other");

    companion object {
        /**
         * Matching ignores case, so "Female" gives FEMALE. Null or an unknown string such as "x"
         * gives null rather than throwing.
         */
        fun from(value: String?): Gender? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}

data class UserProfile(
    val email: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val gender: Gender? = null,
    val dateOfBirth: LocalDate? = null,
) {
    /**
     * trim drops the joining space when a name is empty: "Ann" with "" gives "Ann", and two empty
     * names give "".
     */
    fun fullName(): String = "$firstName $lastName".trim()
}

/**
 * Null names become "". A blank or null date gives null, and other text must be ISO form like
 * 2000-01-31 or LocalDate.parse throws.
 */
fun UserProfileDto.toProfile() = UserProfile(
    email, firstName.orEmpty(), lastName.orEmpty(), Gender.from(gender), dateOfBirth?.takeIf { it.isNotBlank() }?.let(LocalDate::parse),
)

data class UserProfileDialog(
    val title: UiText,
    val message: UiText? = null,
    val positiveText: UiText? = null,
    val negativeText: UiText? = null,
    val onDismiss: () -> Unit,
    val onPositive: () -> Unit,
    val onNegative: (() -> Unit)? = null,
)

data class UserProfileState(
    val isLoggedIn: Boolean = false,
    val email: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val gender: Gender? = null,
    val dateOfBirthText: String = "",
    val dateOfBirth: LocalDate? = null,
    val hasUnsavedChanges: Boolean = false,
    val fieldsTouched: Boolean = false,
    val serverError: Boolean = false,
    val isLoading: Boolean = false,
    val dialog: UserProfileDialog? = null,
)

sealed class UserProfileEvent {
    data class FirstNameChanged(val value: String) : UserProfileEvent()
    data class LastNameChanged(val value: String) : UserProfileEvent()
    data class GenderChanged(val value: Gender) : UserProfileEvent()
    data class BirthDateChanged(val value: LocalDate?) : UserProfileEvent()
    data object ServerError : UserProfileEvent()
    data object Submit : UserProfileEvent()
    data object FieldsTouched : UserProfileEvent()
    data object LogoutClicked : UserProfileEvent()
    data object Registered : UserProfileEvent()
    data object LoggedIn : UserProfileEvent()
    data object Save : UserProfileEvent()
    data object SaveChangesRequested : UserProfileEvent()
    data object TrackScreen : UserProfileEvent()
    data object ClearValidationErrors : UserProfileEvent()
    data object ClearErrors : UserProfileEvent()
    data object DismissDialog : UserProfileEvent()
}
