/*
 * Shows the movie library as a three-column poster grid that pages in more titles as the user
 * scrolls. State comes from LibraryViewModel's uiState flow, and the screen picks one body:
 * loading, error, empty, or the grid with a single footer row. A derived flag watches the grid's
 * visible items, and an effect calls loadNextPage when that flag, the page or the loading state
 * changes. Retry and continueSearch are wired to tap targets. Navigation leaves the screen only
 * through the three callbacks.
 */
package com.example.movielab.ui.screens.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.movielab.data.catalog.CatalogTitle
import com.example.movielab.ui.components.EmptyView
import com.example.movielab.ui.components.ErrorView
import com.example.movielab.ui.components.LoadingView
import com.example.movielab.ui.components.MoviePosterCard
import com.example.movielab.ui.components.TopSearchBar
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.textSecondary
import com.example.movielab.ui.theme.warmWhite

@Composable
fun LibraryScreen(
    onNavigateToMovie: (CatalogTitle) -> Unit,
    onNavigateToSearch: () -> Unit,
    onNavigateToHistory: () -> Unit,
    viewModel: LibraryViewModel = viewModel(),
    modifier: Modifier = Modifier
) {
    // collectAsState makes the screen recompose on every new uiState.
    val uiState by viewModel.uiState.collectAsState()
    // The same grid state is given to the grid and read by the load-more check below, so that
    // check sees the grid's real scroll position.
    val listState = rememberLazyGridState()
    // movieCount is a remember key, so the derived flag is rebuilt with the new threshold whenever
    // a page adds titles.
    val movieCount = uiState.movies.size
    // Load the next page once the last visible item is within 6 of the end
    val shouldLoadMore by remember(listState, movieCount) {
        derivedStateOf {
            // The index is 0 when nothing is visible. With 30 movies, a last visible index of 24
            // gives 24 >= 24, so the flag is true. With 0 movies the flag is always false.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            movieCount > 0 && last >= movieCount - 6
        }
    }

    // The effect also restarts when the page or isLoading changes. So if the user is still near
    // the end after a page lands, the check runs again even though shouldLoadMore stayed true.
    LaunchedEffect(shouldLoadMore, uiState.currentPage, uiState.isLoading) {
        // These guards stop a second request while one is in flight, and stop any request once
        // hasMore is false.
        if (shouldLoadMore && uiState.hasMore && !uiState.isLoadingMore && !uiState.isLoadingInitial) {
            viewModel.loadNextPage()
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(warmWhite)
            .statusBarsPadding()
    ) {
        TopSearchBar(
            onSearchClick = onNavigateToSearch,
            onHistoryClick = onNavigateToHistory
        )
        // The cache notice needs both titles on screen and a non-null trace that says fromCache. A
        // null trace hides it.
        if (uiState.movies.isNotEmpty() && uiState.trace?.fromCache == true) {
            Text(
                text = "显示缓存内容",
                color = textSecondary,
                fontSize = 11.sp,
                modifier = Modifier.padding(horizontal = 12.dp)
            )
        }

        when {
            // The order of these branches matters. An error replaces the screen only when no
            // titles are loaded yet. An error after titles are loaded falls through to the grid
            // footer instead.
            uiState.isLoadingInitial -> LoadingView()

            uiState.errorMessage != null && uiState.movies.isEmpty() -> {
                ErrorView(
                    message = uiState.errorMessage ?: "加载失败",
                    onRetry = { viewModel.retry() }
                )
            }

            uiState.movies.isEmpty() -> {
                // An empty list that still has more to fetch offers a manual continueSearch
                // instead of the final empty view.
                if (uiState.hasMore) {
                    Text(
                        "暂未找到匹配，点击继续查找",
                        color = coffeePrimary,
                        modifier = Modifier
                            .clickable { viewModel.continueSearch() }
                            .padding(16.dp)
                    )
                } else {
                    EmptyView("片库暂无影片")
                }
            }

            else -> {
                // The three fixed columns match the span of 3 used by every footer row, so each
                // footer fills a whole row.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = 12.dp,
                        top = 8.dp,
                        end = 12.dp,
                        bottom = 24.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying by id.key keeps each card's identity stable as pages are added. The
                    // 0.68 aspect ratio makes each poster taller than it is wide.
                    items(
                        items = uiState.movies,
                        key = { it.id.key }
                    ) { title ->
                        MoviePosterCard(
                            title = title,
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(0.68f),
                            onClick = { onNavigateToMovie(title) }
                        )
                    }
                    // At most one footer is shown, in this priority: loading more, then error,
                    // then paused auto-load, then end of list. If none applies and hasMore is
                    // true, no footer is added.
                    if (uiState.isLoadingMore) {
                        item(span = { GridItemSpan(3) }) {
                            LoadingMoreItem()
                        }
                    } else if (uiState.errorMessage != null) {
                        // This error footer only appears once titles are loaded; tapping it calls
                        // retry.
                        item(span = { GridItemSpan(3) }) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { viewModel.retry() }
                                    .padding(vertical = 12.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("加载更多失败，点击重试", color = coffeePrimary, fontSize = 12.sp)
                            }
                        }
                    } else if (uiState.trace?.pauseAutoLoad == true) {
                        // When the trace pauses auto-load, the user has to tap to call
                        // continueSearch.
                        item(span = { GridItemSpan(3) }) {
                            Text(
                                "暂未找到更多匹配，点击继续查找",
                                color = coffeePrimary,
                                modifier = Modifier
                                    .clickable { viewModel.continueSearch() }
                                    .padding(16.dp)
                            )
                        }
                    } else if (!uiState.hasMore) {
                        // The end marker appears only when nothing is loading, there is no error,
                        // auto-load is not paused and hasMore is false.
                        item(span = { GridItemSpan(3) }) {
                            EndOfListItem()
                        }
                    }
                }
            }
        }
    }
}

// 列表底部：加载下一页中
@Composable
private fun LoadingMoreItem() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // The spinner is kept small so this footer row is about as tall as the end-of-list row.
        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = coffeePrimary, strokeWidth = 2.dp)
    }
}

// 列表底部：没有更多影片
@Composable
private fun EndOfListItem() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text("已经到底了", color = textSecondary, fontSize = 12.sp)
    }
}
