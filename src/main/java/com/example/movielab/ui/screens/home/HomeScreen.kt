/*
 * Renders the home feed by collecting HomeViewModel's state and showing a loading view, an error
 * view with retry, or a vertical list of sections built from the loaded feed. When an operations
 * object is present in the composition local, it supplies banner ads and one cross-promotion.
 * These are remembered against the operations snapshot and an ad boundary value, so they are
 * fetched again when either changes. HomeScreen decides which sections appear and in what order,
 * while MovieSectionRow draws one titled horizontal row that may start with a promotion card.
 * Every retry path calls the view model's loadHomeFeed.
 */
package com.example.movielab.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.nornevio.sdk.AppOpsAd
import com.example.movielab.data.catalog.CatalogTitle
import com.example.movielab.ops.AppRecommendation
import com.example.movielab.ops.HomeOperationDialogs
import com.example.movielab.ops.loadCarouselBanner
import com.example.movielab.ops.localOperations
import com.example.movielab.ops.rememberOperationBoundary
import com.example.movielab.ui.components.BannerCarousel
import com.example.movielab.ui.components.ErrorView
import com.example.movielab.ui.components.LoadingView
import com.example.movielab.ui.components.MoviePosterCard
import com.example.movielab.ui.components.TopSearchBar
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.textSecondary
import com.example.movielab.ui.theme.warmWhite

/**
 * Entry composable for the home tab; navigation is delegated entirely to the callbacks, and the
 * view model defaults to the one scoped by viewModel() so callers and previews can inject their
 * own.
 */
@Composable
fun HomeScreen(
    onNavigateToMovie: (CatalogTitle) -> Unit,
    onNavigateToSearch: () -> Unit,
    onNavigateToHistory: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onNavigateToProfile: () -> Unit = {},
    viewModel: HomeViewModel = viewModel(),
    modifier: Modifier = Modifier,
) {
    // collectAsState on the view model's state flow recomposes this screen on every state
    // emission.
    val uiState by viewModel.uiState.collectAsState()
    // May be null, so every use below goes through a safe call and falls back to empty lists or
    // null.
    val operations = localOperations.current
    // The returned value is only used as a remember key below; when the lambda has no operations
    // it yields 0L, giving a fixed key.
    val adBoundary = rememberOperationBoundary(
        operations = operations,
        next = { operations?.client?.nextAdBoundaryMillis() ?: 0L },
    )
    // Keyed on the operations object, its snapshot and the boundary, so the banner list is fetched
    // again only when one of them changes, not on every recomposition.
    val primaryBanners = remember(operations, operations?.snapshot, adBoundary) {
        operations?.let {
            val config = it.snapshot.config
            // Configured primary banners take precedence; otherwise the generic "home.banner"
            // placement is queried. A missing config counts as having no primary banner.
            if (config != null && config.hasPrimaryBanner()) {
                it.client.primaryBanners
            } else {
                // If operations is null or this branch yields null, the elvis below turns the
                // result into an empty list.
                it.client.getAds("home.banner", AppOpsAd.Type.BANNER)
            }
        } ?: emptyList()
    }
    // Same keys and precedence rule as the banners, but only one promotion is ever kept.
    val promotion = remember(operations, operations?.snapshot, adBoundary) {
        operations?.let {
            val config = it.snapshot.config
            val recommendations = if (config != null && config.hasPrimaryRecommendation()) {
                it.client.primaryRecommendations
            } else {
                it.client.getAds("home.recommend_first", AppOpsAd.Type.CROSS_PROMO)
            }
            // Null when there is no list or the list is empty, which hides the promotion slot in
            // the recommendation row.
            recommendations?.firstOrNull()
        }
    }
    // A non-null result is enough to show the carousel even when the feed itself has no banners.
    val bannerFallback = loadCarouselBanner(primaryBanners)
    // Emitted before the layout on every composition of the screen, whatever the load state.
    HomeOperationDialogs()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(warmWhite)
            .statusBarsPadding(),
    ) {
        TopSearchBar(
            onSearchClick = onNavigateToSearch,
            onHistoryClick = onNavigateToHistory,
        )

        // Binding the state to a local val lets the is-checks smart-cast it so message and feed
        // can be read.
        when (val state = uiState) {
            is HomeUiState.Loading -> {
                LoadingView()
            }
            is HomeUiState.Error -> {
                ErrorView(
                    message = state.message,
                    onRetry = { viewModel.loadHomeFeed() },
                )
            }
            is HomeUiState.Success -> {
                val feed = state.feed
                // Only these three lists decide whether the feed counts as empty; banners and
                // recommendations alone do not. For example, 0 movies, 0 shows, 0 animes and one
                // pending section shows LoadingView, while the same counts with nothing pending
                // shows ErrorView.
                val visibleCount = feed.movies.size + feed.tvShows.size + feed.animes.size
                when {
                    visibleCount == 0 && feed.pending.isNotEmpty() -> {
                        LoadingView()
                    }
                    visibleCount == 0 -> {
                        // Uses the feed's own error message when present, otherwise the fixed
                        // fallback text.
                        ErrorView(
                            message = feed.errorMessage ?: "影视资料暂无内容",
                            onRetry = { viewModel.loadHomeFeed() },
                        )
                    }
                    else -> {
                        // Items are added in a fixed order: cache note, pending note, error retry,
                        // banner carousel, recommendations, notice bar, then the movie, TV and
                        // anime rows.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(bottom = 24.dp),
                        ) {
                            // Lists the names of sections served from cache so the user knows that
                            // part of the page may be stale.
                            if (feed.cachedSections.isNotEmpty()) {
                                item {
                                    Text(
                                        text = "${feed.cachedSections.joinToString()}显示最近成功加载的缓存",
                                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                                        color = textSecondary,
                                        fontSize = 11.sp,
                                    )
                                }
                            }
                            if (feed.pending.isNotEmpty()) {
                                item {
                                    Text(
                                        text = "正在加载：${feed.pending.joinToString()}…",
                                        modifier = Modifier.padding(16.dp),
                                        color = textSecondary,
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                            // The whole text is clickable and reloads the entire feed, not just
                            // the failed sections.
                            if (feed.errors.isNotEmpty()) {
                                item {
                                    Text(
                                        text = feed.errorMessage + "\n点击重试",
                                        modifier = Modifier
                                            .clickable { viewModel.loadHomeFeed() }
                                            .padding(16.dp),
                                        color = coffeePrimary,
                                    )
                                }
                            }

                            // The fallback banner is passed alongside the feed banners, so the
                            // carousel decides how to combine them.
                            if (feed.banners.isNotEmpty() || bannerFallback != null) {
                                item {
                                    BannerCarousel(
                                        movies = feed.banners,
                                        modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
                                        banner = bannerFallback,
                                        onMovieClick = onNavigateToMovie,
                                    )
                                }
                            }
                            // A recommendation row with no feed titles still appears when a
                            // promotion exists, showing just the promotion card.
                            if (feed.recommendations.isNotEmpty() || promotion != null) {
                                item {
                                    MovieSectionRow(
                                        title = "推荐",
                                        movies = feed.recommendations,
                                        onMovieClick = onNavigateToMovie,
                                        recommendation = promotion,
                                    )
                                }
                            }
                            // Added unconditionally with a stable key, so it appears in every
                            // non-empty feed and keeps its identity as the sections around it come
                            // and go.
                            item(key = "operations-notice", content = ComposableSingletonsHomeScreen.homeNoticeBarItem)
                            if (feed.movies.isNotEmpty()) {
                                item {
                                    MovieSectionRow(
                                        title = "电影",
                                        movies = feed.movies,
                                        onMovieClick = onNavigateToMovie,
                                    )
                                }
                            }
                            if (feed.tvShows.isNotEmpty()) {
                                item {
                                    MovieSectionRow(
                                        title = "电视剧",
                                        movies = feed.tvShows,
                                        onMovieClick = onNavigateToMovie,
                                    )
                                }
                            }
                            if (feed.animes.isNotEmpty()) {
                                item {
                                    MovieSectionRow(
                                        title = "动漫",
                                        movies = feed.animes,
                                        onMovieClick = onNavigateToMovie,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one titled, horizontally scrolling row of poster cards, with an optional promotion card in
 * the first slot.
 */
@Composable
private fun MovieSectionRow(
    title: String,
    movies: List<CatalogTitle>,
    onMovieClick: (CatalogTitle) -> Unit,
    modifier: Modifier = Modifier,
    recommendation: AppOpsAd? = null,
) {
    val listState = rememberLazyListState()
    // Read during composition, so changes to scroll position or scrolling state recompose the row;
    // true only when the row is at its first item and idle.
    val exposeAtLeadingEdge = !listState.canScrollBackward && !listState.isScrollInProgress

    // When a new promotion arrives while the row rests at its start, scroll back to the first slot.
    LaunchedEffect(recommendation?.id) {
        // The check uses the value captured by the composition that launched the effect, so a row
        // the user has scrolled away from is not pulled back.
        if (recommendation != null && exposeAtLeadingEdge) {
            listState.scrollToItem(index = 0)
        }
    }

    Column(modifier = modifier
        .fillMaxWidth()
        .padding(vertical = 10.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        LazyRow(
            state = listState,
            contentPadding = PaddingValues(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (recommendation != null) {
                // The id is part of the key, so a different promotion gets a new item rather than
                // reusing the previous card's state.
                val key = "promotion:${recommendation.id}"
                item(key = key, contentType = "promotion") {
                    // Eligible only while this exact key is among the laid-out visible items, so a
                    // card scrolled off screen reports false on the next recomposition.
                    val exposureEligible = listState.layoutInfo.visibleItemsInfo.any {
                        it.key == key
                    }
                    // Given the same size as the poster cards so the first slot lines up with the
                    // rest of the row.
                    AppRecommendation(
                        ad = recommendation,
                        eligible = exposureEligible,
                        modifier = Modifier
                            .width(115.dp)
                            .height(168.dp),
                    )
                }
            }
            itemsIndexed(
                items = movies,
                key = { index, movie -> "movie:${movie.id.key}:$index" },
                contentType = { _, _ -> "movie" },
            ) { _, movie ->
                MoviePosterCard(
                    title = movie,
                    modifier = Modifier
                        .width(115.dp)
                        .height(168.dp),
                    onClick = {
                        onMovieClick(movie)
                    },
                )
            }
        }
    }
}
