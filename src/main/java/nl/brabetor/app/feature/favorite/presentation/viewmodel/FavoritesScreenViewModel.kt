package nl.brabetor.app.feature.favorite.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

import unnamed.FavoriteItem
import unnamed.FavoriteType
import unnamed.FeedKey
import unnamed.GetFavoriteStoreSuggestionsUseCase
import unnamed.GetFavoriteStoresUseCase
import unnamed.GetFavoriteTopicsUseCase
import unnamed.GetOffersForStoreUseCase
import unnamed.GetOffersForTopicUseCase
import unnamed.GetPopularTopicsUseCase
import unnamed.PopularTopic
import unnamed.RefreshAllOffersUseCase
import unnamed.SortOrder

internal class FavoritesScreenViewModel(
    private val getFavoriteStoresUseCase: GetFavoriteStoresUseCase,
    private val getFavoriteTopicsUseCase: GetFavoriteTopicsUseCase,
    private val getPopularTopicsUseCase: GetPopularTopicsUseCase,
    private val getOffersForStoreUseCase: GetOffersForStoreUseCase,
    private val getOffersForTopicUseCase: GetOffersForTopicUseCase,
    private val refreshAllOffersUseCase: RefreshAllOffersUseCase,
    private val getFavoriteStoreSuggestionsUseCase: GetFavoriteStoreSuggestionsUseCase
) : ViewModel() {

    fun loadFavorites() {
        // Both child jobs run at the same time. A failure in one cancels its sibling, because both
        // share this parent job.
        viewModelScope.launch {
            launch { loadFavoriteTopics() }
            launch { refreshAllOffers() }
        }
    }

    private suspend fun refreshAllOffers() {
        refreshAllOffersUseCase()
    }

    // Items that still have unread entries come first, then alphabetically by name.
    private suspend fun loadFavoriteStores() =
        getFavoriteStoresUseCase().sortedWith(
            compareBy<FavoriteItem> { item -> item.entries.all { it.isRead } }
                .thenBy { it.name.lowercase() }
        )

    /**
     * false sorts before true, so unread suggestions come first. sortedBy is stable, so each group
     * keeps the use case's order.
     */
    private suspend fun loadFavoriteStoreSuggestions() =
        getFavoriteStoreSuggestionsUseCase().sortedBy { it.isRead }

    private suspend fun loadFavoriteTopics() =
        getFavoriteTopicsUseCase().sortedBy { it.topic.order }

    /**
     * Highest score first. Ties are broken by case-insensitive name, so "apple" and "Apple"
     * compare equal.
     */
    private suspend fun loadPopularTopics() =
        getPopularTopicsUseCase().sortedWith(
            compareByDescending<PopularTopic> { it.score }
                .thenBy { it.name.lowercase() }
        )

    fun reloadFavoriteStores() {
        viewModelScope.launch {
            launch { loadFavoriteStores() }
            launch { loadFavoriteStoreSuggestions() }
        }
    }

    fun reloadFavoriteTopics() {
        viewModelScope.launch {
            launch { loadFavoriteTopics() }
            launch { loadPopularTopics() }
        }
    }

    // Only fetches when the item reports offers but none have been loaded yet.
    fun loadMore(logoType: FavoriteItem, topicId: String) {
        viewModelScope.launch {
            // Inside this branch offers is empty, so the offset passed below is always 0. A
            // topicId that isn't a number falls back to id 0.
            if (logoType.offerCount > 0 && logoType.offers.isEmpty()) {
                logoType.offers = getOffersForStoreUseCase(
                    topicId.toIntOrNull() ?: 0,
                    logoType.offers.size,
                    sortOrder = SortOrder.PROMO_NEWEST_LATEST_MODIFIED.value,
                )
            }
        }
    }

    fun load(
        id: String,
        type: FavoriteType? = null
    ) {
        viewModelScope.launch {
            // The popular-topics key is matched before type, so it wins whatever type is given.
            // Any other id with a null type loads nothing.
            if (id == FeedKey.POPULAR_TOPICS.value) {
                loadPopularTopicsFeed()
            } else if (type == FavoriteType.STORES) {
                loadOffersForStore(id)
            } else if (type == FavoriteType.TOPICS) {
                loadOffersForTopic(id)
            }
        }
    }

    private suspend fun loadPopularTopicsFeed() {
        loadOffersForTopic(FeedKey.POPULAR_TOPICS.value)
    }

    /**
     * A non-numeric id becomes store 0, and loading always starts at offset 0.
     */
    private suspend fun loadOffersForStore(store: String) {
        getOffersForStoreUseCase(
            store.toIntOrNull() ?: 0,
            0,
            sortOrder = SortOrder.PROMO_NEWEST_LATEST_MODIFIED.value
        )
    }

    private suspend fun loadOffersForTopic(topic: String) =
        getOffersForTopicUseCase(
            offset = 0,
            topicId = topic,
            sortOrder = SortOrder.PROMO_NEWEST_LATEST_MODIFIED.value
        ).sortedBy { it.isRead }
}
