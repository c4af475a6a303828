package nl.brabetor.app.feature.category.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import nl.brabetor.app.core.presentation.FlyersAndOffersTabs
import nl.brabetor.app.core.presentation.navigation.navigateTo
import nl.brabetor.app.core.presentation.openItem
import nl.brabetor.app.core.presentation.ui.PlainButton
import nl.brabetor.app.core.presentation.ui.PlainColumn
import nl.brabetor.app.feature.category.presentation.viewmodel.CategoryOverviewScreenViewModel
import nl.brabetor.app.feature.category.presentation.viewmodel.CategoryScreenViewModel
import unnamed.CategoryArgs
import unnamed.CategoryDestination
import unnamed.CategoryOverviewEvent
import unnamed.CategoryScreenArgs
import unnamed.FlyerPageArgs
import unnamed.FlyerPageDestination

@Composable
fun CategoryOverviewScreen(vm: CategoryOverviewScreenViewModel, nav: NavHostController) {
    val s by vm.state.collectAsState()
    LaunchedEffect(vm) { vm.onEvent(CategoryOverviewEvent.ScreenViewed) }
    LaunchedEffect(s.selection) { vm.onSelectionChanged() }
    PlainColumn("All categories") {
        if (s.isLoading) Text("Loading…")
        s.feeds.forEachIndexed { position, feed ->
            PlainButton(feed.name) {
                vm.onEvent(CategoryOverviewEvent.CategoryClicked(position))
                s.categories?.getOrNull(position)?.let { nav.navigateTo(CategoryDestination.create(CategoryArgs(it.id, it.name))) }
            }
            feed.flyers.forEach { flyer ->
                PlainButton(flyer.title + " ★".takeIf { flyer.isFavorite }.orEmpty() + " (seen)".takeIf { flyer.isSeen }.orEmpty()) {
                    vm.onEvent(CategoryOverviewEvent.RowItemClicked)
                    nav.navigateTo(FlyerPageDestination.create(FlyerPageArgs(flyer.id)))
                }
            }
            if (feed.isLoading) Text("Loading…")
            if (feed.hasMore) PlainButton("More ${feed.name} flyers") { vm.onFeedVisible(feed) }
        }
    }
}

@Composable
fun CategoryScreen(vm: CategoryScreenViewModel, args: CategoryScreenArgs, nav: NavHostController) {
    LaunchedEffect(args) { vm.applyNavArgs(args) }
    FlyersAndOffersTabs(vm) { item, offer -> openItem(nav, item, offer) }
}
