/*
 * Builds the ranking screen: a search bar, a horizontal row of category tabs, and below them a
 * loading, error, empty or three-column poster grid view chosen from the view model's state. The
 * UI state flow is collected as Compose state, so each new emission recomposes the screen. Tab
 * clicks and error retries call into the view model, which is expected to update that state.
 * Navigation is handed up through the three callbacks rather than performed here.
 */
package com.example.movielab.ui.screens.rank

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.movielab.ui.components.EmptyView
import com.example.movielab.ui.components.ErrorView
import com.example.movielab.ui.components.LoadingView
import com.example.movielab.ui.components.MoviePosterCard
import com.example.movielab.ui.components.TopSearchBar
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.warmCardBackground
import com.example.movielab.ui.theme.warmWhite

@Composable
fun RankScreen(
    onNavigateToMovie: (String) -> Unit,
    onNavigateToSearch: () -> Unit,
    onNavigateToHistory: () -> Unit,
    viewModel: RankViewModel = viewModel(),
    modifier: Modifier = Modifier
) {
    // collectAsState subscribes only while this composable is in composition, and every read of
    // uiState below makes that part recompose on change.
    val uiState by viewModel.uiState.collectAsState()
    // The labels double as category keys: the active tab is found by string equality with
    // selectedCategory, and the same string goes to switchTab, so editing a label changes what the
    // view model receives.
    val tabs = listOf("高分总榜", "电影榜", "电视剧榜", "动漫榜")

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(warmWhite)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopSearchBar(
            onSearchClick = onNavigateToSearch,
            onHistoryClick = onNavigateToHistory
        )

        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(tabs) { tab ->
                val isActive = tab == uiState.selectedCategory
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (isActive) coffeePrimary else warmCardBackground)
                        .clickable { viewModel.switchTab(tab) }
                        .padding(horizontal = 16.dp, vertical = 7.dp)
                ) {
                    Text(
                        text = tab,
                        color = if (isActive) Color.White else textPrimary,
                        fontSize = 13.sp,
                        fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }

        when {
            // Branch order sets priority: loading beats an error and an error beats an empty list,
            // so any movies already held stay hidden while either flag is set.
            uiState.isLoading -> LoadingView()
            uiState.errorMessage != null -> {
                // The Elvis fallback is needed because errorMessage is read through the delegated
                // uiState, which the compiler will not smart-cast; retry reloads the current
                // category with forceRefresh set.
                ErrorView(uiState.errorMessage ?: "加载失败") { viewModel.loadRankList(uiState.selectedCategory, forceRefresh = true) }
            }
            uiState.currentMovies.isEmpty() -> EmptyView("排行榜暂无数据")
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by id keeps each card's identity across reloads, and the lazy grid throws
                // if two movies share an id.
                items(
                    items = uiState.currentMovies,
                    key = { it.id }
                ) { movie ->
                    MoviePosterCard(
                        movie,
                        modifier = Modifier.fillMaxWidth().height(160.dp),
                        onClick = { onNavigateToMovie(movie.title) }
                    )
                }
            }
        }
    }
}
