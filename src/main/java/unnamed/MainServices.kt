package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.core.app.NotificationManagerCompat
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewManager
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

object NotificationPermissions {
    fun isEnabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()
    fun areEnabled(app: Application): Boolean = isEnabled(app)
}

/**
 * Asks for the notification permission (API 33+, requested by MainActivity): once, at start or when a
 * screen asks, while notifications are off and the user wants pushes; and on every [requestPermission].
 */
class NotificationPermissionHelper(private val context: Context, private val settings: AppSettingsRepository) {
    private val requests = Channel<Unit>(Channel.CONFLATED)

    val permissionRequests: Flow<Unit> = flow {
        if (shouldAsk()) emit(Unit)
        emitAll(requests.receiveAsFlow())
    }

    /** Asks (through MainActivity) when it was not asked before and pushes are wanted but off. */
    suspend fun requestPermissionIfNeeded() { if (shouldAsk()) requests.trySend(Unit) }

    private suspend fun shouldAsk(): Boolean {
        val s = settings.getSettings()
        if (NotificationPermissions.isEnabled(context) || !s.shouldAskNotificationPermissionOnce || !s.isReceivePushNotifications) return false
        settings.update { copy(shouldAskNotificationPermissionOnce = false) }
        return true
    }

    fun requestPermission() { requests.trySend(Unit) }

    /** The user turned pushes off: no more asking at start. */
    suspend fun onNotificationsDisabled() { settings.update { copy(shouldAskNotificationPermissionOnce = false) } }
}

/** The ads consent, through the consent library (here its stand-in in stubs/consent). */
class ConsentManager(context: Context) {
    private val info: ConsentInformation = UserMessagingPlatform.getConsentInformation(context)

    /** Updates the consent state, shows the consent form when one is required, then tells whether ads may be requested. */
    fun canRequestAds(activity: Activity): Boolean {
        info.requestConsentInfoUpdate(activity, ConsentRequestParameters.Builder().build(), {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { error -> error?.let { Logger.debug("Consent form: ${it.message}") } }
        }, { Logger.debug("Consent update failed: ${it.message}") })
        return info.canRequestAds()
    }

    fun isConsentSettingsAvailable(): Boolean =
        info.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    fun showConsentSettings(activity: Activity) =
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { error -> error?.let { Logger.debug("Privacy options: ${it.message}") } }
}

/** The in-app update state: an update can be downloaded, is downloading, or waits to be installed. */
data class AppUpdateState(val isUpdateAvailable: Boolean = false, val isDownloading: Boolean = false, val isDownloaded: Boolean = false)

/** Flexible in-app updates through Play's AppUpdateManager (FakeAppUpdateManager where there is no Play Store). */
class InAppUpdateManager(private val manager: AppUpdateManager) {
    private val state = MutableStateFlow(AppUpdateState())
    val updateState: StateFlow<AppUpdateState> = state.asStateFlow()
    private var launcher: ActivityResultLauncher<IntentSenderRequest>? = null

    init {
        manager.registerListener(InstallStateUpdatedListener { s ->
            state.update { it.copy(isDownloading = s.installStatus() == InstallStatus.DOWNLOADING, isDownloaded = s.installStatus() == InstallStatus.DOWNLOADED) }
        })
    }

    fun setLauncher(launcher: ActivityResultLauncher<IntentSenderRequest>) { this.launcher = launcher }

    fun checkForUpdates() {
        manager.appUpdateInfo.addOnSuccessListener { info ->
            state.update { it.copy(isUpdateAvailable = info.isFlexibleUpdate(), isDownloaded = info.installStatus() == InstallStatus.DOWNLOADED) }
        }.addOnFailureListener { Logger.debug("Update check failed: ${it.message}") }
    }

    /** Starts the download (the user confirms in Play's dialog) or, once downloaded, installs it. */
    fun installUpdate() {
        if (state.value.isDownloaded) { manager.completeUpdate(); return }
        val launcher = launcher ?: return
        manager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.isFlexibleUpdate()) manager.startUpdateFlowForResult(info, launcher, AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE))
        }
    }

    fun onUpdateResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) state.update { it.copy(isDownloading = false) }
    }

    private fun AppUpdateInfo.isFlexibleUpdate() =
        updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
}

/**
 * Asks for a store review through Play's ReviewManager (FakeReviewManager where there is no Play
 * Store): once, and not in the first week after the first request.
 */
class ShowReviewUseCase(private val manager: ReviewManager, private val settings: AppSettingsRepository) {
    suspend operator fun invoke(activity: Activity) {
        val s = settings.getSettings()
        if (s.didShowReviewOnce) return
        if (s.reviewStartDate == Instant.EPOCH) { settings.update { copy(reviewStartDate = Instant.now()) }; return }
        if (Instant.now().isBefore(s.reviewStartDate.plus(REVIEW_DELAY))) return
        runCatching { manager.launchReviewFlow(activity, manager.requestReviewFlow().await()).await() }
            .onFailure { Logger.debug("Review flow failed: ${it.message}") }
            .onSuccess { settings.update { copy(didShowReviewOnce = true) } }
    }

    companion object { val REVIEW_DELAY: Duration = Duration.ofDays(7) }
}

/** One message for the main window's snackbar; [onAction] runs when its action is tapped. */
data class SnackbarMessage(val text: String, val actionLabel: String? = null, val onAction: (() -> Unit)? = null)

/** Messages for the main window's snackbar host (MainScreen shows them one by one). */
object SnackbarManager {
    private val channel = Channel<SnackbarMessage>(Channel.BUFFERED)
    val messages: Flow<SnackbarMessage> = channel.receiveAsFlow()

    fun show(message: SnackbarMessage) { channel.trySend(message) }
    fun showError() = show(SnackbarMessage("Something went wrong. Please try again."))
    fun showErrorMessage() = showError()
    fun showMessage(message: UiText) = show(SnackbarMessage(message.asString()))
    fun showRemoved(name: String, onUndo: () -> Unit) = show(SnackbarMessage("${name.ifBlank { "It" }} is removed from your favourites", "Undo", onUndo))
    fun showAdded(name: String, onAction: () -> Unit) = show(SnackbarMessage("${name.ifBlank { "It" }} is added to your favourites", "View", onAction))
}

data class FlyerImpression(val flyerId: Int, val storeId: Int = -1, val position: Int = 0, val source: String = "")

/** Tracks a flyer impression each time a flyer comes into view (not again while it stays visible). */
class FlyerImpressionManager(private val trackImpression: TrackImpressionUseCase) {
    private val visible = ConcurrentHashMap.newKeySet<Int>()

    fun onVisibilityChanged(isVisible: Boolean, flyer: FlyerImpression) {
        if (!isVisible) { visible -= flyer.flyerId; return }
        if (visible.add(flyer.flyerId)) AppScope.scope().launch {
            trackImpression(name = flyer.source, position = flyer.position, id = flyer.flyerId.toString(), impressionType = "flyer")
        }
    }
}
