package nl.brabetor.app.core.di
// TEMPORARY: deleted before merging main.
val AppContainer.api: nl.brabetor.app.core.data.network.BrabetorApi get() = TODO()
val BrowseModule.favoriteRepository: unnamed.FavoriteRepository get() = TODO()
val BrowseModule.flyerRepository: unnamed.FlyerRepository get() = TODO()
val BrowseModule.shoppingListRepository: unnamed.ShoppingListRepository get() = TODO()
