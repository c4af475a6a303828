/*
 * Holds the distance picker's state in one MutableStateFlow, exposed read-only as state. The
 * settings collector started in init copies the stored city into selectedDistance. DistanceChanged
 * events edit only its distance, and SaveClicked sends the current value to SaveCityUseCase. The
 * collector runs for the ViewModel's whole lifetime, so any later settings emission overwrites an
 * unsaved edit.
 */
package nl.brabetor.app.feature.location.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import unnamed.AppSettingsRepository
import unnamed.DistancePickerEvent
import unnamed.DistancePickerUiState
import unnamed.SaveCityUseCase

class DistancePickerScreenViewModel(
    private val appSettingsRepository: AppSettingsRepository,
    private val saveCityUseCase: SaveCityUseCase
) : ViewModel() {

    private val uiState = MutableStateFlow(DistancePickerUiState())
    val state: StateFlow<DistancePickerUiState> = uiState.asStateFlow()

    private val settingsFlow = appSettingsRepository.observeSettings()

    init {
        viewModelScope.launch {
            collectSettings()
        }
    }

    private suspend fun collectSettings() {
        appSettingsRepository.observeSettings().collectLatest { settings ->
            uiState.update {
                it.copy(selectedDistance = settings.city)
            }
        }
    }

    private fun updateDistance(distance: Int) {
        uiState.update {
            // Replaces only distance and keeps every other field of the selected city;
            // DistanceChanged(25) sets distance to 25 and leaves the rest unchanged.
            it.copy(selectedDistance = it.selectedDistance.copy(distance = distance))
        }
    }

    private fun saveDistance() {
        viewModelScope.launch {
            // copy() gives the use case a separate data-class instance, not the object held in
            // state.
            saveCityUseCase.save(uiState.value.selectedDistance.copy())
        }
    }

    fun onEvent(event: DistancePickerEvent) {
        when (event) {
            is DistancePickerEvent.DistanceChanged -> updateDistance(distance = event.distance)

            DistancePickerEvent.SaveClicked -> saveDistance()
        }
    }
}
