package com.example.movielab.ui.screens.detail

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.movielab.data.model.MovieDetail
import com.example.movielab.ui.components.ErrorView
import com.example.movielab.ui.components.LoadingView
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.statusError
import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.textSecondary
import com.example.movielab.ui.theme.warmCardBackground
import com.example.movielab.ui.theme.warmWhite

/**
 * 影片详情：简介、播放线路、选集、收藏与相关推荐。
 * onPlayEpisode 依次传出 movieId、片名、播放地址、集名。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MovieDetailScreen(
    movieId: String,
    sourceId: String,
    onBack: () -> Unit,
    onPlayEpisode: (String, String, String, String) -> Unit,
    onNavigateToDetail: (String) -> Unit,
    viewModel: MovieDetailViewModel = viewModel(),
) {
    val state by viewModel.uiState.collectAsState()

    LaunchedEffect(movieId, sourceId) {
        viewModel.loadMovieDetail(movieId, sourceId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = (state as? DetailUiState.Success)?.detail?.movie?.title ?: "影片详情",
                        color = textPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        content = ComposableSingletonsMovieDetailScreen.backIcon
                    )
                },
                actions = {
                    val success = state as? DetailUiState.Success
                    if (success != null) {
                        IconButton(onClick = { viewModel.toggleFavorite() }) {
                            Icon(
                                imageVector = if (success.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                contentDescription = if (success.isFavorite) "取消收藏" else "收藏",
                                tint = if (success.isFavorite) statusError else textPrimary
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = warmWhite)
            )
        },
        containerColor = warmWhite
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            when (val current = state) {
                is DetailUiState.Loading -> LoadingView()
                is DetailUiState.Error -> ErrorView(
                    message = current.message,
                    onRetry = { viewModel.loadMovieDetail(movieId, sourceId) }
                )
                is DetailUiState.Success -> DetailContent(
                    state = current,
                    viewModel = viewModel,
                    onPlay = { episode ->
                        onPlayEpisode(movieId, current.detail.movie.title, episode.playUrl, episode.name)
                    },
                    onNavigateToDetail = onNavigateToDetail
                )
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DetailContent(
    state: DetailUiState.Success,
    viewModel: MovieDetailViewModel,
    onPlay: (com.example.movielab.data.model.Episode) -> Unit,
    onNavigateToDetail: (String) -> Unit,
) {
    val detail: MovieDetail = state.detail
    val movie = detail.movie
    val playSources = detail.playSources
    val episodes = playSources.getOrNull(state.selectedSourceIndex)?.episodes.orEmpty()
    val sourceIndices = playSources.indices.toList()
    val related = detail.relatedMovies

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // 海报与基本信息
        item {
            Row(modifier = Modifier.fillMaxWidth()) {
                AsyncImage(
                    model = movie.poster,
                    contentDescription = movie.title,
                    modifier = Modifier
                        .width(110.dp)
                        .height(160.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFEBE3DD)),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(14.dp))
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(movie.title, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    if (movie.ratingFormatted.isNotBlank()) {
                        Text("评分 ${movie.ratingFormatted}", color = coffeePrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                    if (movie.subtitleInfo.isNotBlank()) {
                        Text(movie.subtitleInfo, color = textSecondary, fontSize = 12.sp)
                    }
                    if (movie.director.isNotBlank()) {
                        Text("导演：${movie.director}", color = textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    if (movie.actors.isNotBlank()) {
                        Text("主演：${movie.actors}", color = textSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }

        // 立即播放：当前线路的当前选集
        item {
            val episode = episodes.getOrNull(state.selectedEpisodeIndex)
            Button(
                onClick = { if (episode != null) onPlay(episode) },
                enabled = episode != null,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = coffeePrimary)
            ) {
                Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = Color.White)
                Spacer(Modifier.width(6.dp))
                Text(
                    text = if (episode != null) "立即播放 ${episode.name}" else "暂无可播放剧集",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        if (movie.description.isNotBlank()) {
            item {
                Column {
                    SectionTitle("简介")
                    Text(movie.description, color = textSecondary, fontSize = 13.sp, lineHeight = 20.sp)
                }
            }
        }

        // 播放线路
        item {
            Column {
                SectionTitle("播放线路")
                if (playSources.isEmpty()) {
                    Text("该影片暂无播放线路", color = textSecondary, fontSize = 13.sp)
                } else {
                    val sourceItem = SourceItemContent(sourceIndices, playSources, state, viewModel)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(
                            count = sourceIndices.size,
                            key = SourceItemKey({ it }, sourceIndices),
                            contentType = SourceItemContentType(SourceItemNullContentType, sourceIndices)
                        ) { index -> sourceItem(this, index) }
                    }
                }
            }
        }

        // 选集
        if (episodes.isNotEmpty()) {
            item {
                Column {
                    SectionTitle("选集 (${episodes.size})")
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        episodes.forEachIndexed { index, episode ->
                            val isSelected = index == state.selectedEpisodeIndex
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(if (isSelected) coffeePrimary else warmCardBackground)
                                    .clickable {
                                        viewModel.selectEpisode(index)
                                        onPlay(episode)
                                    }
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = episode.name,
                                    color = if (isSelected) Color.White else textPrimary,
                                    fontSize = 12.sp,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                }
            }
        }

        // 相关推荐
        if (related.isNotEmpty()) {
            item {
                Column {
                    SectionTitle("相关推荐")
                    val movieItem = MovieItemContent(related, onNavigateToDetail)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(
                            count = related.size,
                            key = MovieItemKey({ it.id }, related),
                            contentType = MovieItemContentType(MovieItemNullContentType, related)
                        ) { index -> movieItem(this, index) }
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = textPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 8.dp)
    )
}
