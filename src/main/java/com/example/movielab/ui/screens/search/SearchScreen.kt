package com.example.movielab.ui.screens.search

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.movielab.data.model.Movie
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.statusError
import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.textSecondary
import com.example.movielab.ui.theme.warmSearchBackground
import com.example.movielab.ui.theme.warmWhite

/**
 * 搜索页：搜索前显示搜索历史，搜索后以海报网格显示结果，点击结果按标题打开。
 */
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onMovieClick: (String) -> Unit,
    viewModel: SearchViewModel = viewModel(),
    modifier: Modifier = Modifier
) {
    val state by viewModel.uiState.collectAsState()
    val searchKeywords by viewModel.searchKeywords.collectAsState()
    val focusManager = LocalFocusManager.current

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(warmWhite)
            .statusBarsPadding()
    ) {
        // 顶部：返回 + 输入框 + 搜索
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 8.dp, end = 12.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(44.dp), content = ComposableSingletonsSearchScreen.backIcon)
            Spacer(Modifier.width(4.dp))
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(46.dp)
                    .clip(RoundedCornerShape(23.dp))
                    .background(warmSearchBackground)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        if (state.query.isEmpty()) {
                            Text(text = "输入影片名称搜索...", color = textSecondary, fontSize = 14.sp)
                        }
                        BasicTextField(
                            value = state.query,
                            onValueChange = { viewModel.updateQuery(it) },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = textPrimary, fontSize = 15.sp),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(
                                onSearch = {
                                    focusManager.clearFocus()
                                    viewModel.search()
                                }
                            ),
                            singleLine = true,
                            cursorBrush = SolidColor(coffeePrimary)
                        )
                    }
                    if (state.query.isNotEmpty()) {
                        IconButton(
                            onClick = { viewModel.clearQuery() },
                            modifier = Modifier.size(32.dp),
                            content = ComposableSingletonsSearchScreen.clearQueryIcon
                        )
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            TextButton(
                onClick = {
                    focusManager.clearFocus()
                    viewModel.search()
                },
                content = ComposableSingletonsSearchScreen.searchButtonText
            )
        }

        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (!state.hasSearched) {
                // 搜索历史：标题与每个关键词都占满一行
                if (searchKeywords.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "搜索历史",
                                color = textPrimary,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f)
                            )
                            IconButton(
                                onClick = { viewModel.clearHistory() },
                                content = ComposableSingletonsSearchScreen.clearHistoryIcon
                            )
                        }
                    }
                    items(
                        searchKeywords.size,
                        ItemKeyAt({ it as String }, searchKeywords),
                        ItemSpanAt({ GridItemSpan(maxLineSpan) }, searchKeywords),
                        ItemContentTypeAt(NullContentType.INSTANCE, searchKeywords)
                    ) { index ->
                        val keyword = searchKeywords[index]
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { viewModel.search(keyword) }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = keyword, color = textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                            IconButton(onClick = { viewModel.deleteKeyword(keyword) }, modifier = Modifier.size(32.dp)) {
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = "删除 $keyword",
                                    modifier = Modifier.size(16.dp),
                                    tint = textSecondary
                                )
                            }
                        }
                    }
                }
            } else {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    when {
                        state.isSearching -> Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = coffeePrimary, strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("正在搜索...", color = textSecondary, fontSize = 13.sp)
                        }
                        state.errorMessage != null -> Text(
                            text = "搜索失败: ${state.errorMessage}",
                            color = statusError,
                            fontSize = 13.sp
                        )
                        state.results.isEmpty() -> Text("未找到相关影片", color = textSecondary, fontSize = 13.sp)
                        else -> Text(
                            text = "搜索结果 · ${state.results.size} 部",
                            color = textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                if (!state.isSearching) {
                    val results = state.results
                    items(
                        results.size,
                        ItemKeyAt({ (it as Movie).id }, results),
                        null,
                        ItemContentTypeAt(NullContentType.INSTANCE, results)
                    ) { index ->
                        SearchResultItemContent(results, onMovieClick)(this, index)
                    }
                }
            }
        }
    }
}
