/*
 * Shows a paged three-column grid of catalog titles driven by FilterViewModel, with a floating
 * button that opens a bottom sheet for editing the category, region, year and sort filters.
 * FilterScreen collects uiState and categories, renders loading, error, empty or grid states from
 * them, and calls loadMovies whenever the user scrolls near the end while more pages remain.
 * FilterBottomSheet keeps its own draft copy of the filter and hands a new FilterOptions back only
 * on apply, after which FilterScreen calls updateFilter and closes the sheet. A change of
 * filterOptions in the state scrolls the grid back to the top. FilterSection draws one row of
 * selectable string chips for the sheet.
 */
package com.example.movielab.ui.screens.filter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.movielab.data.catalog.CatalogTitle
import com.example.movielab.data.model.FilterOptions
import com.example.movielab.data.model.SortOption
import com.example.movielab.ui.components.EmptyView
import com.example.movielab.ui.components.ErrorView
import com.example.movielab.ui.components.LoadingView
import com.example.movielab.ui.components.MovieCard
import com.example.movielab.ui.components.TopSearchBar
import com.example.movielab.ui.theme.blushPill
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.textSecondary
import com.example.movielab.ui.theme.warmCardBackground
import com.example.movielab.ui.theme.warmWhite

@Composable
fun FilterScreen(
    onNavigateToMovie: (CatalogTitle) -> Unit,
    onNavigateToSearch: () -> Unit,
    onNavigateToHistory: () -> Unit,
    viewModel: FilterViewModel = viewModel(),
    modifier: Modifier = Modifier
) {
    val state by viewModel.uiState.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val listState = rememberLazyGridState()
    var openFilterDialog by remember { mutableStateOf(false) }

    // True once the last visible item is within four items of the end of the list.
    val movieCount = state.movies.size
    // The derived state is keyed on movieCount because the lambda reads it as a plain captured
    // value, so it must be rebuilt when a page is appended. With nothing laid out, lastIndex falls
    // back to 0, which only counts as near the end when four or fewer movies are loaded. Example:
    // 30 movies and last visible index 26 gives 26 >= 26, so nearEnd is true. The footer item sits
    // at index movieCount, so seeing it always qualifies.
    val nearEnd by remember(listState, movieCount) {
        derivedStateOf {
            val lastIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            movieCount > 0 && lastIndex >= movieCount - 4
        }
    }

    // Keying on currentPage and isLoading makes the check run again after each page finishes. If a
    // fresh page still leaves the viewport near the end, the next page is requested without
    // waiting for another scroll. The hasMore and isLoading guards keep a request in flight from
    // being doubled.
    LaunchedEffect(nearEnd, state.currentPage, state.isLoading) {
        if (nearEnd && state.hasMore && !state.isLoading) {
            viewModel.loadMovies(false)
        }
    }

    // This runs on first composition and again whenever filterOptions changes to a value that is
    // not equal to the previous one, so a new filter always starts from the top of the grid.
    LaunchedEffect(state.filterOptions) {
        listState.scrollToItem(0)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(warmWhite)
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TopSearchBar(
                onSearchClick = onNavigateToSearch,
                onHistoryClick = onNavigateToHistory
            )

            // The cache notice appears only when there is something to show and the trace marks it
            // as served from cache.
            if (state.movies.isNotEmpty() && state.trace?.fromCache == true) {
                Text(
                    text = "显示缓存内容",
                    color = textSecondary,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(horizontal = 12.dp)
                )
            }

            when {
                // Full-screen loading and error views apply only while the list is empty. Once
                // movies are loaded, loading and errors move to the grid footer so the loaded
                // titles stay visible.
                state.isLoading && state.movies.isEmpty() -> LoadingView()
                state.errorMessage != null && state.movies.isEmpty() -> {
                    ErrorView(
                        message = state.errorMessage ?: "加载失败",
                        onRetry = viewModel::retry
                    )
                }

                // Reached when the list is empty, nothing is loading and there is no error.
                // hasMore decides between a tappable prompt that calls continueSearch and the
                // final empty view.
                state.movies.isEmpty() -> {
                    if (state.hasMore) {
                        Text(
                            text = "暂未找到匹配，点击继续查找",
                            color = coffeePrimary,
                            modifier = Modifier
                                .clickable(onClick = viewModel::continueSearch)
                                .padding(16.dp)
                        )
                    } else {
                        EmptyView(message = "没有找到符合条件的影片")
                    }
                }

                else -> {
                    // The 80dp bottom padding exceeds the floating button's footprint of 54dp plus
                    // its 16dp bottom offset, which is 70dp, so the last row can scroll clear of
                    // it.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 80.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keys come from each title's id so cards keep their identity as pages are
                        // appended. Keys must be unique across all loaded pages, because a lazy
                        // grid rejects duplicate keys.
                        items(
                            items = state.movies,
                            key = { it.id.key }
                        ) { movie ->
                            MovieCard(
                                movie = movie,
                                onClick = { onNavigateToMovie(movie) }
                            )
                        }

                        // The footer spans all three columns. The first matching case wins:
                        // loading, then error, then paused auto-load, then end of list. When more
                        // pages exist and none of these holds, the footer is empty and the nearEnd
                        // effect fetches the next page.
                        item(span = { GridItemSpan(3) }) {
                            when {
                                state.isLoading -> Text(
                                    text = "正在加载下一页…",
                                    color = textSecondary,
                                    modifier = Modifier.padding(16.dp)
                                )

                                // This error footer appears only with movies already shown.
                                // Tapping it calls retry, the same action as the full-screen error
                                // view.
                                state.errorMessage != null -> Text(
                                    text = state.errorMessage + " · 点击重试",
                                    color = coffeePrimary,
                                    modifier = Modifier
                                        .clickable(onClick = viewModel::retry)
                                        .padding(16.dp)
                                )
                                // When the trace pauses auto-loading, fetching the next page is
                                // left to the user: tapping here calls continueSearch.
                                state.trace?.pauseAutoLoad == true -> Text(
                                    text = "暂未找到更多匹配，点击继续查找",
                                    color = coffeePrimary,
                                    modifier = Modifier
                                        .clickable(onClick = viewModel::continueSearch)
                                        .padding(16.dp)
                                )
                                !state.hasMore -> Text(
                                    text = "没有更多影片了",
                                    color = textSecondary,
                                    modifier = Modifier.padding(16.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
        // The button is placed at the bottom centre of the Box, over the grid. It only raises the
        // flag that puts the sheet into composition.
        FloatingActionButton(
            onClick = { openFilterDialog = true },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp)
                .size(54.dp),
            shape = CircleShape,
            containerColor = blushPill,
            contentColor = coffeePrimary
        ) {
            Icon(imageVector = Icons.Default.FilterList, contentDescription = null)
        }

        // The sheet exists only while the flag is true. Apply forwards the new options and then
        // closes the sheet. Dismissing closes it without calling updateFilter, so any draft edits
        // are dropped.
        if (openFilterDialog) {
            FilterBottomSheet(
                options = state.filterOptions,
                categories = categories,
                onApply = { options ->
                    viewModel.updateFilter(options)
                    openFilterDialog = false
                },
                onDismiss = { openFilterDialog = false }
            )
        }
    }
}

/**
 * Holds draft values for the four filter fields, seeded from options when the sheet enters
 * composition. Because the sheet leaves composition when closed, each opening starts from the
 * current filter. The remember calls have no key, so a change to options while the sheet is open
 * does not reset the drafts. Nothing reaches the caller until Apply builds a FilterOptions from
 * the drafts.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun FilterBottomSheet(
    options: FilterOptions,
    categories: List<String>,
    onApply: (FilterOptions) -> Unit,
    onDismiss: () -> Unit
) {
    var category by remember { mutableStateOf(options.category) }
    var region by remember { mutableStateOf(options.region) }
    var year by remember { mutableStateOf(options.year) }
    var sortBy by remember { mutableStateOf(options.sortBy) }

    // Regions and years are fixed lists here, while categories come from the view model. A draft
    // value missing from its list simply leaves no chip highlighted in that section.
    val regions = listOf("全部", "中国大陆", "中国香港", "中国台湾", "美国", "日本", "韩国")
    val years = listOf("全部", "2026", "2025", "2024", "2023", "2022", "2020年代", "更早")
    // The sort chips follow the enum's declaration order.
    val sortOptions = SortOption.values().toList()

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = warmWhite
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
        ) {
            Text(
                text = "影片筛选",
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 16.dp)
            )

            FilterSection(
                title = "类型",
                options = categories,
                selected = category,
                onSelect = { category = it }
            )
            Spacer(modifier = Modifier.height(14.dp))
            FilterSection(
                title = "地区",
                options = regions,
                selected = region,
                onSelect = { region = it }
            )
            Spacer(modifier = Modifier.height(14.dp))
            FilterSection(
                title = "年份",
                options = years,
                selected = year,
                onSelect = { year = it }
            )
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = "排序",
                color = textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            // Sort chips are drawn here rather than through FilterSection because FilterSection
            // compares and reports plain strings, while sorting uses SortOption values labelled by
            // displayName.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                sortOptions.forEach { option ->
                    val selected = option == sortBy
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (selected) coffeePrimary else warmCardBackground)
                            .clickable { sortBy = option }
                            .padding(horizontal = 14.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = option.displayName,
                            color = if (selected) Color.White else textPrimary,
                            fontSize = 12.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Reset writes the "全部" defaults and SortOption.LATEST into the drafts only. The
                // sheet stays open and the screen's filter is unchanged until Apply is pressed.
                Button(
                    onClick = {
                        category = "全部"
                        region = "全部"
                        year = "全部"
                        sortBy = SortOption.LATEST
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = warmCardBackground),
                    shape = RoundedCornerShape(20.dp)
                ) {
                    Text("重置", color = textPrimary)
                }
                // Apply passes a new FilterOptions built from the current drafts. The screen's
                // handler then calls updateFilter and closes the sheet.
                Button(
                    onClick = {
                        onApply(
                            FilterOptions(
                                category = category,
                                region = region,
                                year = year,
                                sortBy = sortBy
                            )
                        )
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = coffeePrimary),
                    shape = RoundedCornerShape(20.dp)
                ) {
                    Text("应用", color = warmWhite)
                }
            }
        }
    }
}


/**
 * Stateless chip group: the chip whose text equals selected is highlighted, and a tap reports that
 * option through onSelect, leaving the caller to own the selection. With an empty options list
 * only the title is drawn. If options contains duplicates, every copy of the selected text is
 * highlighted.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FilterSection(
    title: String,
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit
) {
    Column(modifier = Modifier) {
        Text(
            text = title,
            color = textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            options.forEach { option ->
                val isSelected = option == selected
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (isSelected) coffeePrimary else warmCardBackground)
                        .clickable { onSelect(option) }
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                ) {
                    Text(
                        text = option,
                        color = if (isSelected) Color.White else textPrimary,
                        fontSize = 12.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }
    }
}
