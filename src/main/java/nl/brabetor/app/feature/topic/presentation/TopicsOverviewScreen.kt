/*
 * Compose screen of popular products, laid out like the stores overview: a search field, then
 * either search results or, when there are none, this week's popular topics. The state comes from
 * the view model's uiState, and user actions go back as TopicsOverviewEvent. Topic taps and follow
 * toggles go to the main view model. Start and stop events bracket the screen's time in
 * composition.
 */
package nl.brabetor.app.feature.topic.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import nl.brabetor.app.core.presentation.screen.mainViewModel
import nl.brabetor.app.core.presentation.ui.PlainButton
import nl.brabetor.app.core.presentation.ui.PlainColumn
import nl.brabetor.app.core.presentation.ui.PlainField
import nl.brabetor.app.feature.topic.presentation.viewmodel.TopicsOverviewScreenViewModel
import unnamed.ButtonLocation
import unnamed.CarouselModel
import unnamed.MainEvent
import unnamed.PageType
import unnamed.Topic
import unnamed.TopicCarouselType
import unnamed.TopicsOverviewEvent

@Composable
fun TopicsOverviewScreen(vm: TopicsOverviewScreenViewModel) {
    // ScreenStarted is sent on entering composition. ScreenStopped is sent on leaving it, or
    // before a new vm restarts the effect.
    DisposableEffect(vm) {
        vm.handleEvent(TopicsOverviewEvent.ScreenStarted)
        onDispose { vm.handleEvent(TopicsOverviewEvent.ScreenStopped) }
    }
    val s by vm.uiState.collectAsState()
    PlainColumn("Popular products") {
        PlainField("Search products", s.searchQuery) { vm.handleEvent(TopicsOverviewEvent.SearchQueryChanged(it)) }
        if (s.searchQuery.isNotEmpty()) PlainButton("Clear search") { vm.handleEvent(TopicsOverviewEvent.ClearSearch) }
        if (s.isLoading || s.isSearchLoading) Text("Loading…")
        // The popular list appears only when searchList is null, because Topics returns Unit; an
        // empty search result still hides it.
        s.searchList?.let { Topics("Search results", it, TopicCarouselType.TOPIC_SEARCH_RESULT, vm) }
            ?: s.popularWeeklyTopics?.let { Topics("This week", it, TopicCarouselType.POPULAR_WEEKLY_TOPICS, vm) }
    }
}

@Composable
private fun Topics(title: String, model: CarouselModel, type: TopicCarouselType, vm: TopicsOverviewScreenViewModel) {
    val main = mainViewModel()
    Text("$title (${model.items.size} of ${model.totalCount})")
    model.items.forEach { topic ->
        PlainButton("${topic.name} (${topic.offerCount} offers)" + if (topic.isFavorite) " ★ followed" else "") {
            // Opens the topic as a feed item built from only its id and name.
            main.onEvent(MainEvent.FeedItemClicked(Topic(topic.id, topic.name)))
        }
        PlainButton(if (topic.isFavorite) "Following ${topic.name}" else "Follow ${topic.name}") {
            // Sends the negated flag, i.e. the requested follow state, with the PRODUCT_KEYWORDS
            // page type and the MENU_TOP location.
            main.onEvent(MainEvent.FavoriteTopicClicked(topic.id, topic.name, !topic.isFavorite, PageType.PRODUCT_KEYWORDS.value, ButtonLocation.MENU_TOP))
        }
    }
    if (model.isLoadingMore) Text("Loading…")
    // Needs both hasMore and fewer items than totalCount. The carousel's type id tells the view
    // model which list to extend.
    if (model.hasMore && model.items.size < model.totalCount) PlainButton("Load more") { vm.handleEvent(TopicsOverviewEvent.LoadMore(type.id)) }
}
