/*
 * Two category screens. The overview lists one feed per category with its flyers; a tap on a
 * category or flyer sends a tracking event to the screen's view model and then a navigation event
 * to the shared main view model. The single-category screen applies its args, tracks the page and
 * hands the rest to the shared flyers-and-offers tabs.
 */
package nl.brabetor.app.feature.category.presentation

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import nl.brabetor.app.core.presentation.FlyersAndOffersTabs
import nl.brabetor.app.core.presentation.screen.flyerImpression
import nl.brabetor.app.core.presentation.screen.mainViewModel
import nl.brabetor.app.core.presentation.ui.PlainButton
import nl.brabetor.app.core.presentation.ui.PlainColumn
import nl.brabetor.app.feature.category.presentation.viewmodel.CategoryOverviewScreenViewModel
import nl.brabetor.app.feature.category.presentation.viewmodel.CategoryScreenViewModel
import unnamed.CategoryArgs
import unnamed.CategoryOverviewEvent
import unnamed.CategoryScreenArgs
import unnamed.FlyerImpression
import unnamed.MainEvent
import unnamed.Screen

@Composable
fun CategoryOverviewScreen(vm: CategoryOverviewScreenViewModel) {
    val s by vm.state.collectAsState()
    val main = mainViewModel()
    // Keyed on the view model, so ScreenViewed is sent once per view model and not on every
    // recomposition.
    LaunchedEffect(vm) { vm.onEvent(CategoryOverviewEvent.ScreenViewed) }
    // Runs again each time the selection in the state changes.
    LaunchedEffect(s.selection) { vm.onSelectionChanged() }
    PlainColumn("All categories") {
        if (s.isLoading) Text("Loading…")
        s.feeds.forEachIndexed { position, feed ->
            PlainButton(feed.name) {
                vm.onEvent(CategoryOverviewEvent.CategoryClicked(position))
                // Categories are matched to feeds by position; getOrNull means a missing category
                // sends only the tracking event.
                s.categories?.getOrNull(position)?.let { main.onEvent(MainEvent.CategoryClicked(CategoryArgs(it.id, it.name))) }
            }
            feed.flyers.forEachIndexed { index, flyer ->
                Button({
                    vm.onEvent(CategoryOverviewEvent.RowItemClicked)
                    main.onEvent(MainEvent.FlyerPageClicked(flyer.id))
                }, Modifier.flyerImpression(FlyerImpression(flyer.id, flyer.storeId, index, Screen.CATEGORIES.value))) {
                    Text(flyer.title + " ★".takeIf { flyer.isFavorite }.orEmpty() + " (seen)".takeIf { flyer.isSeen }.orEmpty())
                }
            }
            if (feed.isLoading) Text("Loading…")
            // Shown only while the feed reports more flyers; the tap asks the view model for the
            // feed's next flyers.
            if (feed.hasMore) PlainButton("More ${feed.name} flyers") { vm.onFeedVisible(feed) }
        }
    }
}

@Composable
fun CategoryScreen(vm: CategoryScreenViewModel, args: CategoryScreenArgs) {
    LaunchedEffect(args) {
        // Args are applied first, so trackPage reads sourcePage only after they are in place.
        vm.applyNavArgs(args)
        // The category tracks its page once when it opens (picking a tab tracks it too).
        vm.trackPage(vm.sourcePage)
    }
    FlyersAndOffersTabs(vm)
}
