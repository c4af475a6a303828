/*
 * Holds the profile screen's form state and turns its UI events into state updates, profile saves,
 * logout and one-shot navigation. Two collectors started in init feed it: app settings set the
 * logged-in flag, and each profile from the user settings repository becomes the baseline in
 * originalProfile and overwrites the form fields. Field edits reach private setters through
 * onEvent; each setter updates the StateFlow and recomputes the unsaved-changes flag against that
 * baseline. Leaving the screen goes through handleSave, which blocks on a blank first name, asks
 * through a dialog when there are edits, or sends NavigateBack over the channel.
 */
package nl.brabetor.app.feature.user.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import unnamed.Analytics
import unnamed.AnalyticsScreen
import unnamed.AppSettingsRepository
import nl.brabetor.app.core.network.ConnectionManager
import unnamed.Gender
import unnamed.GetUserProfileUseCase
import unnamed.LogoutUserUseCase
import unnamed.Messages
import unnamed.PutUserProfileUseCase
import unnamed.StringKey
import unnamed.StringResources
import unnamed.TrackPageViewUseCase
import unnamed.UiEvent
import unnamed.UiText
import unnamed.UserProfile
import unnamed.UserProfileDialog
import unnamed.UserProfileEvent
import unnamed.UserProfileState
import unnamed.UserSettingsRepository

internal class UserProfileScreenViewModel(
    private val userSettingsRepository: UserSettingsRepository,
    private val connectionManager: ConnectionManager,
    private val getUserProfileUseCase: GetUserProfileUseCase,
    private val putUserProfileUseCase: PutUserProfileUseCase,
    private val logoutUserUseCase: LogoutUserUseCase,
    private val appSettingsRepository: AppSettingsRepository,
    private val trackPageViewUseCase: TrackPageViewUseCase,
) : ViewModel() {

    /**
     * Single source of screen state; every change goes through update so the screen sees one
     * consistent copy.
     */
    private val _uiState = MutableStateFlow(UserProfileState())
    val uiState = _uiState.asStateFlow()

    /**
     * Created with the default rendezvous capacity, so send suspends until the screen collects;
     * receiveAsFlow hands each event to only one collector.
     */
    private val _eventFlow = Channel<UiEvent>()
    val eventFlow = _eventFlow.receiveAsFlow()

    /**
     * Baseline for dirty checks, replaced on each repository emission. While it is null every
     * comparison is against null, so hasUnsavedChanges is true because the non-null firstName
     * differs.
     */
    private var originalProfile: UserProfile? = null

    /**
     * Read by handleSave to block leaving; kept in step by the first-name setter and by each
     * received profile.
     */
    var isFirstNameBlank: Boolean = false
        private set

    /**
     * Set before the logout request starts so the profile collector stops overwriting the form; it
     * is cleared only when logout fails.
     */
    var isLoggingOut: Boolean = false
        private set

    init {
        // The nested launch is needed because collectLatest never returns; without it the profile
        // collection below would never start.
        viewModelScope.launch {
            launch {
                appSettingsRepository.observeSettings().collectLatest { settings ->
                    _uiState.update { it.copy(isLoggedIn = settings.isLoggedIn()) }
                }
            }

            // Each emission overwrites the form and resets the baseline, so local edits are
            // replaced by the received profile.
            userSettingsRepository.observeProfile().collectLatest { update ->
                // Profile updates are ignored while a logout is in progress
                if (isLoggingOut) return@collectLatest

                val profile = update.profile
                originalProfile = profile
                _uiState.update {
                    it.copy(
                        email = profile.email,
                        firstName = profile.firstName,
                        lastName = profile.lastName,
                        gender = profile.gender,
                        dateOfBirthText = formatDate(profile.dateOfBirth),
                        dateOfBirth = profile.dateOfBirth,
                    )
                }
                // The flag reflects the last received profile; typing in the first-name field
                // updates it too. handleSave reads it.
                setFirstNameBlank(profile.firstName.isBlank())
                // After the overwrite the form equals the baseline, so the dirty flag drops to
                // false.
                updateDirtyState()
            }
        }
    }

    fun setFirstNameBlank(blank: Boolean) {
        isFirstNameBlank = blank
    }

    fun setLoggingOut(loggingOut: Boolean) {
        isLoggingOut = loggingOut
    }

    /** True on the profile's first opening after a sign-in; reading it clears it. */
    suspend fun takeLoggedInDialog(): Boolean =
        userSettingsRepository.getSettings().loggedInDialogDue.also { if (it) userSettingsRepository.update { copy(loggedInDialogDue = false) } }

    /**
     * The use case result is not read; the form is filled only through the observeProfile
     * collector in init.
     */
    fun loadUserProfile() {
        viewModelScope.launch {
            getUserProfileUseCase.execute()
        }
    }

    /**
     * Keeps the blank flag in step with the typed text, so a whitespace-only name such as " " also
     * blocks leaving.
     */
    private fun setFirstName(value: String) {
        _uiState.update { it.copy(firstName = value) }
        setFirstNameBlank(value.isBlank())
        updateDirtyState()
    }

    private fun setLastName(value: String) {
        _uiState.update { it.copy(lastName = value) }
        updateDirtyState()
    }

    /**
     * Also resets fieldsTouched through clearErrors.
     */
    private fun setGender(value: Gender) {
        _uiState.update { it.copy(gender = value) }
        clearErrors()
        updateDirtyState()
    }

    /**
     * A null date shows the placeholder text and clears any server error flag.
     */
    private fun setDateOfBirth(date: LocalDate?) {
        _uiState.update {
            it.copy(
                dateOfBirthText = formatDate(date),
                dateOfBirth = date,
            )
        }
        clearValidationErrors()
        updateDirtyState()
    }

    /**
     * Uses the device locale's long style, for example 2000-03-05 becomes "March 5, 2000" in
     * English; null gives the localized DATE_OF_BIRTH label.
     */
    private fun formatDate(date: LocalDate?): String {
        return date?.format(
            DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
        ) ?: StringResources.get(StringKey.DATE_OF_BIRTH)
    }

    /**
     * Both the page view and the screen event are skipped unless Analytics allows the PROFILE
     * screen; the page view is sent first.
     */
    private fun trackScreenIfConsented() {
        viewModelScope.launch {
            if (!Analytics.isAllowed(AnalyticsScreen.PROFILE)) return@launch
            trackPageView()
            trackScreen()
        }
    }

    private fun clearErrors() {
        _uiState.update { it.copy(fieldsTouched = false) }
    }

    private fun clearValidationErrors() {
        _uiState.update { it.copy(serverError = false) }
    }

    private fun hideLoading() {
        _uiState.update { it.copy(isLoading = false) }
    }

    /**
     * Offline it returns without feedback or a loading state. On success it leaves the screen
     * without the dirty check; on failure it resets the flag so profile updates apply again.
     */
    private fun logout() {
        if (connectionManager.isOffline()) return

        isLoggingOut = true
        showLoading()

        viewModelScope.launch {
            val result = logoutUserUseCase.execute()
            hideLoading()
            if (result) {
                handleSave(false)
            } else {
                setLoggingOut(false)
                Messages.clear()
            }
        }
    }

    /**
     * Maps each screen event to one handler; dialog buttons call the private handlers directly
     * rather than through here.
     */
    fun onEvent(event: UserProfileEvent) {
        when (event) {
            is UserProfileEvent.FirstNameChanged -> setFirstName(event.value)
            is UserProfileEvent.LastNameChanged -> setLastName(event.value)
            is UserProfileEvent.GenderChanged -> setGender(event.value)
            is UserProfileEvent.BirthDateChanged -> setDateOfBirth(event.value)
            UserProfileEvent.ServerError -> showServerError()
            UserProfileEvent.Submit -> submitProfile()
            UserProfileEvent.FieldsTouched -> markFieldsTouched()
            UserProfileEvent.LogoutClicked -> showLogoutDialog()
            UserProfileEvent.Registered -> showRegisteredDialog()
            UserProfileEvent.LoggedIn -> showLoggedInDialog()
            UserProfileEvent.Save -> handleSave()
            UserProfileEvent.SaveChangesRequested -> showSaveChangesDialog()
            UserProfileEvent.TrackScreen -> trackScreenIfConsented()
            UserProfileEvent.ClearValidationErrors -> clearValidationErrors()
            UserProfileEvent.ClearErrors -> clearErrors()
            UserProfileEvent.DismissDialog -> dismissDialog()
        }
    }

    /**
     * With shouldUpdate false both checks are skipped and the screen closes; logout, a successful
     * save-and-exit and discarding changes use that path. With true, a blank first name shows an
     * error, and any edit opens the save dialog.
     */
    private fun handleSave(shouldUpdate: Boolean = true) {
        if (shouldUpdate && isFirstNameBlank) {
            Messages.showError(UiText.Resource(StringKey.FIRST_NAME_REQUIRED))
            return
        }

        if (shouldUpdate && hasUnsavedChanges()) {
            showSaveChangesDialog()
        } else {
            navigateBack()
        }
    }

    /**
     * Launched because send suspends until the screen takes the event.
     */
    private fun navigateBack() {
        viewModelScope.launch {
            _eventFlow.send(UiEvent.NavigateBack)
        }
    }

    /**
     * Compares only the four editable fields; email is not part of the check. For example,
     * changing lastName from "Smit" to "Smits" makes it true until a new profile arrives.
     */
    fun hasUnsavedChanges(): Boolean {
        val state = _uiState.value
        return originalProfile?.firstName != state.firstName ||
                originalProfile?.lastName != state.lastName ||
                originalProfile?.gender != state.gender ||
                originalProfile?.dateOfBirth != state.dateOfBirth
    }

    /**
     * Writes only when the flag actually changes, sparing a state copy on every keystroke.
     */
    private fun updateDirtyState() {
        val state = _uiState.value
        val dirty = hasUnsavedChanges()
        if (state.hasUnsavedChanges != dirty) {
            _uiState.update { it.copy(hasUnsavedChanges = dirty) }
        }
    }

    private fun markFieldsTouched() {
        _uiState.update { it.copy(fieldsTouched = true) }
    }

    /**
     * The save result is ignored here, so the screen stays open either way.
     */
    private fun submitProfile() {
        viewModelScope.launch {
            saveProfile()
        }
    }

    /**
     * Leaves only when the save succeeded; on failure the screen stays with the edits intact.
     */
    private fun saveAndExit() {
        viewModelScope.launch {
            if (saveProfile()) handleSave(false)
        }
    }

    /**
     * Reads a snapshot of the state, so edits made during the request are not sent. It checks the
     * text itself rather than isFirstNameBlank, and offline it returns false without a message.
     * The baseline is not moved here, so the form stays dirty until the repository emits the saved
     * profile.
     */
    private suspend fun saveProfile(): Boolean {
        val state = _uiState.value

        if (state.firstName.isBlank()) {
            Messages.showError(UiText.Resource(StringKey.FIRST_NAME_REQUIRED))
            return false
        }

        if (connectionManager.isOffline()) {
            return false
        }

        showLoading()
        val success = putUserProfileUseCase.execute(
            firstName = state.firstName,
            lastName = state.lastName,
            gender = state.gender,
            dateOfBirth = state.dateOfBirth
        )
        hideLoading()
        if (success) {
            Messages.showSuccess(UiText.Resource(StringKey.ACCOUNT_UPDATE_SUCCESS_MESSAGE))
        } else {
            Messages.clear()
        }
        return success
    }

    /**
     * The confirm button closes the dialog before starting logout, so a quick second tap cannot
     * reach it.
     */
    private fun showLogoutDialog() {
        _uiState.update {
            it.copy(
                dialog = UserProfileDialog(
                    title = UiText.Resource(StringKey.LOGOUT),
                    message = UiText.Resource(StringKey.CONFIRM_LOGOUT),
                    negativeText = UiText.Resource(StringKey.CANCEL),
                    onDismiss = ::dismissDialog,
                    onNegative = ::dismissDialog,
                    onPositive = {
                        dismissDialog()
                        logout()
                    }
                )
            )
        }
    }

    /**
     * Save attempts the save and leaves only on success; Cancel drops the edits and leaves;
     * outside dismissal just closes the dialog and stays.
     */
    private fun showSaveChangesDialog() {
        _uiState.update {
            it.copy(
                dialog = UserProfileDialog(
                    title = UiText.Resource(StringKey.SAVE_CHANGES_ALERT_TITLE),
                    positiveText = UiText.Resource(StringKey.SAVE),
                    negativeText = UiText.Resource(StringKey.CANCEL),
                    onDismiss = ::dismissDialog,
                    onPositive = {
                        dismissDialog()
                        saveAndExit()
                    },
                    onNegative = {
                        dismissDialog()
                        handleSave(false)
                    }
                )
            )
        }
    }

    private fun showLoading() {
        _uiState.update { it.copy(isLoading = true) }
    }

    private fun showServerError() {
        _uiState.update { it.copy(serverError = true) }
    }

    private fun trackScreen() {
        Analytics.trackScreen(AnalyticsScreen.PROFILE)
    }

    private fun dismissDialog() {
        _uiState.update { it.copy(dialog = null) }
    }

    /**
     * Shows a one-button notice whose button and dismissal both only close it.
     */
    private fun showRegisteredDialog() {
        _uiState.update {
            it.copy(
                dialog = UserProfileDialog(
                    title = UiText.Resource(StringKey.REGISTERED_SUCCESSFULLY),
                    message = UiText.Resource(StringKey.COMPLETE_PROFILE_HERE),
                    onDismiss = ::dismissDialog,
                    onPositive = ::dismissDialog
                )
            )
        }
    }

    /**
     * Same one-button notice as after registration, with the sign-in title.
     */
    private fun showLoggedInDialog() {
        _uiState.update {
            it.copy(
                dialog = UserProfileDialog(
                    title = UiText.Resource(StringKey.LOGGED_IN_SUCCESSFULLY),
                    message = UiText.Resource(StringKey.COMPLETE_PROFILE_HERE),
                    onDismiss = ::dismissDialog,
                    onPositive = ::dismissDialog
                )
            )
        }
    }

    /**
     * Called only from trackScreenIfConsented, after the consent check.
     */
    private suspend fun trackPageView() {
        trackPageViewUseCase.execute(AnalyticsScreen.PROFILE)
    }
}
