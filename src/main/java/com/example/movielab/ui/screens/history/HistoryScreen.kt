package com.example.movielab.ui.screens.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.movielab.MovieLabApp
import com.example.movielab.data.local.entity.PlaybackHistoryEntity
import com.example.movielab.ui.components.EmptyView
import com.example.movielab.ui.screens.player.formatDuration
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.textSecondary
import com.example.movielab.ui.theme.warmCardBackground
import com.example.movielab.ui.theme.warmWhite
import kotlinx.coroutines.launch

/**
 * 播放历史：点击续播，单条删除，清空全部（需确认）。
 * onPlayEpisode 依次传出 movieId、片名、播放地址、集名。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(
    onBack: () -> Unit,
    onPlayEpisode: (String, String, String, String) -> Unit,
) {
    val repository = remember { MovieLabApp.instance.userHistoryRepository }
    val historyList by remember { repository.getPlaybackHistoryFlow() }.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    var showClearDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("播放历史", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsHistoryScreen.backIcon)
                },
                actions = {
                    if (historyList.isNotEmpty()) {
                        IconButton(
                            onClick = { showClearDialog = true },
                            content = ComposableSingletonsHistoryScreen.clearHistoryIcon
                        )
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
            if (historyList.isEmpty()) {
                EmptyView("暂无播放历史")
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // One record per movie, so movieId is a unique key.
                    items(historyList, key = { it.movieId }) { history ->
                        HistoryItem(
                            history = history,
                            onClick = {
                                onPlayEpisode(history.movieId, history.title, history.playUrl, history.episodeName)
                            },
                            onDelete = { scope.launch { repository.deleteHistory(history.movieId) } }
                        )
                    }
                }
            }
        }
    }

    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = ComposableSingletonsHistoryScreen.clearPlaybackHistoryText,
            text = ComposableSingletonsHistoryScreen.clearConfirmationText,
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearDialog = false
                        scope.launch { repository.clearAllHistory() }
                    },
                    content = ComposableSingletonsHistoryScreen.clearButtonText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showClearDialog = false },
                    content = ComposableSingletonsHistoryScreen.cancelButtonText
                )
            },
            containerColor = warmWhite
        )
    }
}

@Composable
private fun HistoryItem(
    history: PlaybackHistoryEntity,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(warmCardBackground)
            .clickable { onClick() }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = history.poster,
            contentDescription = history.title,
            modifier = Modifier
                .width(64.dp)
                .height(90.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFEBE3DD)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = history.title,
                color = textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "看到 ${history.episodeName} ${formatDuration(history.currentPositionMs)}",
                color = coffeePrimary,
                fontSize = 12.sp
            )
            if (history.sourceName.isNotBlank()) {
                Text(history.sourceName, color = textSecondary, fontSize = 11.sp)
            }
            // Without a known duration the bar is left out.
            if (history.totalDurationMs > 0) {
                Spacer(Modifier.height(6.dp))
                LinearProgressIndicator(
                    progress = { (history.currentPositionMs.toFloat() / history.totalDurationMs).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                    color = coffeePrimary,
                    trackColor = Color(0xFFEBE3DD)
                )
            }
        }
        IconButton(onClick = onDelete, content = ComposableSingletonsHistoryScreen.deleteIcon)
    }
}
