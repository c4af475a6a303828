package nl.brabetor.app.core.presentation.state

import unnamed.SearchResults

/** The general search (MainViewModel): the query, its results per tab, and the suggestions. */
data class SearchState(
    val popularSearches: List<String> = emptyList(),
    val recentSearches: List<String> = emptyList(),
    val query: String = "",
    val isActive: Boolean = false,
    val results: SearchResults? = null,
    val isLoading: Boolean = false,
)

/** The main window's badges (MainScreenViewModel): favourites not in a current flyer, loading, shopping-list count. */
data class UiState(val pageIndex: Int = 0, val isLoading: Boolean = false, val itemCount: Int = 0)
