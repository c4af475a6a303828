package nl.brabetor.app.core.di
// TEMPORARY: deleted before merging main.
private val tmpFav = unnamed.FavoriteRepository()
val BrowseModule.favoriteRepository: unnamed.FavoriteRepository get() = tmpFav
val BrowseModule.flyerRepository: unnamed.FlyerRepository get() = unnamed.FlyerRepository()
val BrowseModule.shoppingListRepository: unnamed.ShoppingListRepository get() = unnamed.ShoppingListRepository()
