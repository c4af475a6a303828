// The catalog module's objects the start area uses before that area lands (see unnamed/StartPending.kt).
package nl.brabetor.app.core.di

import unnamed.GetUserProfileUseCase
import unnamed.LogoutUserUseCase
import unnamed.BaseApplication.Companion.container as app

val CatalogModule.getUserProfileUseCase get() = GetUserProfileUseCase(app.api, app.userSettingsRepository)
val CatalogModule.logoutUserUseCase get() = LogoutUserUseCase(app.api, app.userSettingsRepository, app.appSettingsRepository)
