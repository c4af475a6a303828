// The catalog and start modules' objects the main window uses before those areas land (see unnamed/MainPending.kt).
package nl.brabetor.app.core.di

import unnamed.DeleteFavoriteStoresUseCase
import unnamed.DeleteFavoriteTopicsUseCase
import unnamed.GetTopicsForSearchUseCase
import unnamed.PutFavoriteStoresUseCase
import unnamed.PutFavoriteTopicsUseCase
import unnamed.PutNotificationSettingsUseCase
import unnamed.BaseApplication.Companion.container as app

val CatalogModule.getTopicsForSearchUseCase get() = GetTopicsForSearchUseCase(app.api)
val CatalogModule.putFavoriteStoresUseCase get() = PutFavoriteStoresUseCase(app.browse.favoriteRepository)
val CatalogModule.deleteFavoriteStoresUseCase get() = DeleteFavoriteStoresUseCase(app.browse.favoriteRepository)
val CatalogModule.putFavoriteTopicsUseCase get() = PutFavoriteTopicsUseCase(app.browse.favoriteRepository)
val CatalogModule.deleteFavoriteTopicsUseCase get() = DeleteFavoriteTopicsUseCase(app.browse.favoriteRepository)
val StartModule.putNotificationSettingsUseCase get() = PutNotificationSettingsUseCase(app.api)
